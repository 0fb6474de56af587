/*
 * Encodes and decodes spool envelope file names carrying creation time, id, priority, attempt
 * count and retry timing. The current "v2-" format stores the retry delay twice: as an absolute
 * retryAt and as savedAt plus remaining, so it can be restored after a restart. Older names
 * without a priority are still decoded.
 */
package net.dornerex.veiled.telemetry;

import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpoolNameCodec {
   private static final String UUID_PATTERN = "([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})";
   private static final Pattern LEGACY = Pattern.compile("([0-9]+)-([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})-([0-9]+)(?:-([0-9]+))?\\.env");
   private static final Pattern CURRENT = Pattern.compile(
      "v2-([0-9]+)-([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})-(TERMINAL|ERROR|ROUTINE)-([0-9]+)-([0-9]+)-([0-9]+)-([0-9]+)\\.env"
   );

   /**
    * A null deadline, or one with nothing left, stores zeros. Otherwise retryAt is wall plus
    * remaining, so wall 10,000 with remaining 2,500 gives retryAt 12,500.
    */
   static SpoolNameCodec.Metadata checkpoint(long created, UUID id, DeliveryPriority priority, int attempts, RetryDeadline deadline, long wall, long nanos) {
      long remaining = deadline == null ? 0L : deadline.remainingMillis(nanos);
      return new SpoolNameCodec.Metadata(created, id, priority, attempts, remaining == 0L ? 0L : Math.addExact(wall, remaining), wall, remaining);
   }

   /**
    * Returns null for names that match neither format. A v2 name whose fields disagree throws
    * IllegalArgumentException.
    */
   static SpoolNameCodec.Metadata decode(Path path) {
      String name = path.getFileName().toString();
      Matcher current = CURRENT.matcher(name);
      if (current.matches()) {
         long retryAt = Long.parseLong(current.group(5));
         long savedAt = Long.parseLong(current.group(6));
         long remaining = Long.parseLong(current.group(7));
         // A v2 name is accepted only if remaining is within the maximum delay and retryAt equals
         // savedAt plus remaining, or is 0 when remaining is 0.
         if (remaining <= RetryDeadline.MAX_DELAY_MILLIS && retryAt == (remaining == 0L ? 0L : Math.addExact(savedAt, remaining))) {
            return new SpoolNameCodec.Metadata(
               Long.parseLong(current.group(1)),
               UUID.fromString(current.group(2)),
               DeliveryPriority.valueOf(current.group(3)),
               Integer.parseInt(current.group(4)),
               retryAt,
               savedAt,
               remaining
            );
         } else {
            throw new IllegalArgumentException("Inconsistent spool checkpoint");
         }
      } else {
         Matcher legacy = LEGACY.matcher(name);
         // Legacy names have no priority and no saved timing. The optional fourth number becomes
         // retryAt and defaults to 0.
         return !legacy.matches()
            ? null
            : new SpoolNameCodec.Metadata(
               Long.parseLong(legacy.group(1)),
               UUID.fromString(legacy.group(2)),
               null,
               Integer.parseInt(legacy.group(3)),
               legacy.group(4) == null ? 0L : Long.parseLong(legacy.group(4)),
               0L,
               0L
            );
      }
   }

   record Metadata(long created, UUID id, DeliveryPriority priority, int attempts, long retryAt, long savedAt, long remaining) {
      RetryDeadline deadline(long wall, long now) {
         // Legacy metadata is restored from the absolute retryAt, and v2 metadata from savedAt and
         // remaining. A zero delay yields a null deadline, meaning no wait.
         long delay = this.priority == null ? RetryDeadline.legacyRemaining(this.retryAt, wall) : RetryDeadline.restoreRemaining(this.savedAt, this.remaining, wall);
         return delay == 0L ? null : RetryDeadline.afterMillis(delay, now);
      }

      String name() {
         // Mirrors the CURRENT pattern field by field, so with a priority set the produced name
         // decodes back to the same values.
         return "v2-" + this.created + "-" + this.id + "-" + this.priority + "-" + this.attempts + "-" + this.retryAt + "-" + this.savedAt + "-" + this.remaining + ".env";
      }
   }
}
