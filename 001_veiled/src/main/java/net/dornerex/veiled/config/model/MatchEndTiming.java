/*
 * Holds four non-negative tick durations for the end of a match; zero is allowed.
 */
package net.dornerex.veiled.config.model;

public record MatchEndTiming(
        long resultHoldTicks,
        long titleLeadTicks,
        long entryGapTicks,
        long finalHoldTicks) {

    public MatchEndTiming {
        if (resultHoldTicks < 0L || titleLeadTicks < 0L || entryGapTicks < 0L || finalHoldTicks < 0L) {
            throw new IllegalArgumentException("Match-end timings must not be negative");
        }
    }

    public static MatchEndTiming defaults() {
        // At 20 ticks per second these are 1, 1, 1 and 2 seconds.
        return new MatchEndTiming(20L, 20L, 20L, 40L);
    }
}
