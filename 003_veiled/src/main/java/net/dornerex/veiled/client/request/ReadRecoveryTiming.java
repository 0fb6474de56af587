/*
 * Holds the retry interval and the per-phase deadlines that client read recovery runs on, with
 * DEFAULT as the usual schedule.
 */
package net.dornerex.veiled.client.request;

import java.time.Duration;
import java.util.Objects;

/** Named fixed schedules for independently recoverable read phases. */
public record ReadRecoveryTiming(
        Duration retryInterval,
        Duration joinLookupDeadline,
        Duration catalogueDeadline,
        Duration setupSnapshotDeadline
) {
    public static final ReadRecoveryTiming DEFAULT = new ReadRecoveryTiming(
            Duration.ofSeconds(2), Duration.ofSeconds(15), Duration.ofSeconds(30),
            Duration.ofSeconds(5));

    /**
     * Every duration must be non-null, strictly positive and at most five minutes; a null throws
     * NullPointerException, and zero, negative or longer values throw IllegalArgumentException.
     */
    public ReadRecoveryTiming {
        for (Duration duration : new Duration[]{retryInterval, joinLookupDeadline,
                catalogueDeadline, setupSnapshotDeadline}) {
            Objects.requireNonNull(duration);
            if (duration.isNegative() || duration.isZero() || duration.compareTo(Duration.ofMinutes(5)) > 0) {
                throw new IllegalArgumentException("Read recovery duration outside scheduling policy");
            }
        }
    }
}
