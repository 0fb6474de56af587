/*
 * Bounded blocking queue of inbound voice packets. offer enqueues unless the inbox is closed or
 * over its limits. take blocks until a packet arrives and discards packets older than 150 ms.
 * close wakes all waiters. Each drop, depth change and age is reported to the observer.
 */
package net.dornerex.veiled.infrastructure.voice.hosting;

import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Objects;

import net.dornerex.veiled.hosting.transport.TransportObserver;

public final class VoicePacketInbox implements AutoCloseable {
   private static final Duration MAX_AGE = Duration.ofMillis(150L);
   private final ArrayDeque<VoicePacketInbox.Entry> packets = new ArrayDeque<>();
   /**
    * Sum of queued payload sizes, kept in step by offer, take and close.
    */
   private int bytes;
   private boolean closed;
   private final TransportObserver observer;

   public VoicePacketInbox() {
      this(TransportObserver.NONE);
   }

   public VoicePacketInbox(TransportObserver observer) {
      this.observer = TransportObserver.isolated(Objects.requireNonNull(observer));
   }

   public synchronized boolean offer(OwnedUdpPacket packet) {
      TransportObserver.Direction direction = TransportObserver.Direction.INBOUND;
      if (this.closed) {
         this.observer.drop(direction, TransportObserver.Drop.CLOSED);
         return false;
      } else if (this.packets.size() >= 64) {
         this.observer.drop(direction, TransportObserver.Drop.QUEUE_FULL);
         return false;
      } else if (packet.bytes() > 76_800 - this.bytes) {
         this.observer.drop(direction, TransportObserver.Drop.BYTE_LIMIT);
         return false;
      } else {
         // Enqueue time uses nanoTime, which is monotonic, so the age computed in take does not
         // shift with clock changes.
         this.packets.addLast(new VoicePacketInbox.Entry(packet, System.nanoTime()));
         this.bytes += packet.bytes();
         this.observer.queueDepth(direction, this.packets.size(), this.bytes);
         // Wakes threads blocked in take.
         this.notifyAll();
         return true;
      }
   }

   public synchronized OwnedUdpPacket take() throws InterruptedException, SocketException {
      while(true) {
         // Looping re-checks the condition after every wakeup, including spurious ones.
         while(!this.closed && this.packets.isEmpty()) {
            this.wait();
         }

         if (this.closed) {
            throw new SocketException("Voice inbox closed");
         }

         VoicePacketInbox.Entry entry = this.packets.removeFirst();
         this.bytes -= entry.packet().bytes();
         long age = System.nanoTime() - entry.at();
         this.observer.queueDepth(TransportObserver.Direction.INBOUND, this.packets.size(), this.bytes);
         // A negative age is not reported and counts as expired.
         if (age >= 0L) {
            this.observer.queueAge(TransportObserver.Direction.INBOUND, age);
         }
         // A packet queued 200 ms ago is dropped as expired, and the loop moves on to the next
         // one.
         if (age >= 0L && age < MAX_AGE.toNanos()) {
            return entry.packet();
         }

         this.observer.drop(TransportObserver.Direction.INBOUND, TransportObserver.Drop.EXPIRED);
      }
   }

   @Override
   public synchronized void close() {
      if (!this.closed) {
         this.closed = true;
         // One CLOSED drop is reported for each discarded packet before the queue is cleared.
         for (int i = 0; i < this.packets.size(); i++) {
            this.observer.drop(TransportObserver.Direction.INBOUND, TransportObserver.Drop.CLOSED);
         }
         this.packets.clear();
         this.bytes = 0;
         this.observer.queueDepth(TransportObserver.Direction.INBOUND, 0, 0);
         this.notifyAll();
      }
   }

   private record Entry(OwnedUdpPacket packet, long at) {
   }
}
