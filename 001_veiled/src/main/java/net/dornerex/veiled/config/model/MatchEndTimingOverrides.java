/*
 * Holds nullable overrides for MatchEndTiming. resolve takes each non-null field and falls back to
 * the base for null ones, while all wraps a complete timing so that resolving it ignores the base.
 */
package net.dornerex.veiled.config.model;

public record MatchEndTimingOverrides(
        Long resultHoldTicks,
        Long titleLeadTicks,
        Long entryGapTicks,
        Long finalHoldTicks) {

    /**
     * The result passes MatchEndTiming's check, so an override of -1 for any field throws
     * IllegalArgumentException.
     */
    public MatchEndTiming resolve(final MatchEndTiming baseTiming) {
        return new MatchEndTiming(
                this.resultHoldTicks == null ? baseTiming.resultHoldTicks() : this.resultHoldTicks,
                this.titleLeadTicks == null ? baseTiming.titleLeadTicks() : this.titleLeadTicks,
                this.entryGapTicks == null ? baseTiming.entryGapTicks() : this.entryGapTicks,
                this.finalHoldTicks == null ? baseTiming.finalHoldTicks() : this.finalHoldTicks);
    }

    public static MatchEndTimingOverrides all(final MatchEndTiming timing) {
        return new MatchEndTimingOverrides(
                timing.resultHoldTicks(),
                timing.titleLeadTicks(),
                timing.entryGapTicks(),
                timing.finalHoldTicks());
    }
}
