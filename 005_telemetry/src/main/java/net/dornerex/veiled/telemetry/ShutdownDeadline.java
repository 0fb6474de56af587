/*
 * Holds a fixed shutdown deadline measured against an injected nanosecond clock. The remaining
 * time counts down and stops at zero.
 */
package net.dornerex.veiled.telemetry;

import java.util.Objects;
import java.util.function.LongSupplier;

public final class ShutdownDeadline {
   private final LongSupplier nanos;
   private final long deadline;

   private ShutdownDeadline(LongSupplier nanos, long deadline) {
      this.nanos = nanos;
      this.deadline = deadline;
   }

   public static ShutdownDeadline afterMillis(long timeoutMillis, LongSupplier nanos) {
      Objects.requireNonNull(nanos);
      // 9,223,372,036,854 ms is Long.MAX_VALUE / 1,000,000, so converting milliseconds to
      // nanoseconds cannot overflow. Negative timeouts are rejected.
      if (timeoutMillis >= 0L && timeoutMillis <= 9223372036854L) {
         return new ShutdownDeadline(nanos, nanos.getAsLong() + timeoutMillis * 1000000L);
      } else {
         throw new IllegalArgumentException("Invalid shutdown timeout");
      }
   }

   public long remainingNanos() {
      // Clamped so callers see zero, never a negative value, once the deadline has passed.
      return Math.max(0L, this.deadline - this.nanos.getAsLong());
   }

   public boolean expired() {
      return this.remainingNanos() == 0L;
   }

   public long deadlineNanos() {
      return this.deadline;
   }
}
