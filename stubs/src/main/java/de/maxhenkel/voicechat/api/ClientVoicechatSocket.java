// Stand-in for the Simple Voice Chat API's client socket (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

/** The datagram socket the voice client talks to the server through; a plugin may replace it. */
public interface ClientVoicechatSocket {
    void open() throws Exception;

    RawUdpPacket read() throws Exception;

    void send(byte[] data, SocketAddress address) throws Exception;

    void close();

    boolean isClosed();
}
