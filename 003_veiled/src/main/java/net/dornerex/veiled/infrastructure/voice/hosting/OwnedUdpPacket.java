/*
 * Holds one received datagram immutably. The constructor and getData each copy the bytes, so
 * neither the caller's array nor a returned array can alter the stored payload. The timestamp is
 * wall-clock milliseconds at construction, and bytes gives the size without copying.
 */
package net.dornerex.veiled.infrastructure.voice.hosting;

import de.maxhenkel.voicechat.api.RawUdpPacket;

import java.net.SocketAddress;

public final class OwnedUdpPacket implements RawUdpPacket {
   private final byte[] data;
   private final SocketAddress source;
   private final long timestamp;

   public OwnedUdpPacket(byte[] data, SocketAddress source) {
      this.data = data.clone();
      this.source = source;
      this.timestamp = System.currentTimeMillis();
   }

   public byte[] getData() {
      return this.data.clone();
   }

   public SocketAddress getSocketAddress() {
      return this.source;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public int bytes() {
      return this.data.length;
   }
}
