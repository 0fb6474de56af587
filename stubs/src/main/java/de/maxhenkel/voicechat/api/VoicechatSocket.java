// Stand-in for the Simple Voice Chat API's server socket (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

/** The datagram socket the voice server reads and writes through; a plugin may replace it. */
public interface VoicechatSocket {
    void open(int port, String bindAddress) throws Exception;

    RawUdpPacket read() throws Exception;

    void send(byte[] data, SocketAddress address) throws Exception;

    int getLocalPort();

    void close();

    boolean isClosed();
}
