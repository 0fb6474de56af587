// Stand-in for the Simple Voice Chat API's raw datagram (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

public interface RawUdpPacket {
    byte[] getData();

    long getTimestamp();

    SocketAddress getSocketAddress();
}
