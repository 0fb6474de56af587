/*
 * Candidate, event and operation caps for resolution, validated on construction and readable from
 * JVM system properties.
 */
package net.dornerex.veiled.game.mechanics.resolution;

/** Resolution limits per tick and per cascade. */
public record ResolutionLimits(
        long maxCandidatesPerTick,
        long maxCandidatesPerCascade,
        long maxEventsPerCascade,
        long maxOperationsPerTick,
        long maxOperationsPerCascade
) {
    /**
     * These defaults are used when only the three candidate and event limits are given.
     */
    private static final long OPERATIONS_PER_TICK = 100_000;
    private static final long OPERATIONS_PER_CASCADE = 10_000_000;

    public ResolutionLimits(long maxCandidatesPerTick, long maxCandidatesPerCascade, long maxEventsPerCascade) {
        this(maxCandidatesPerTick, maxCandidatesPerCascade, maxEventsPerCascade,
                OPERATIONS_PER_TICK, OPERATIONS_PER_CASCADE);
    }

    public ResolutionLimits {
        // Every cascade cap must be at least its per-tick cap. For example, candidatesPerTick of
        // 2,000,000 against the default cascade cap of 1,000,000 throws.
        if (maxCandidatesPerTick < 1 || maxCandidatesPerCascade < maxCandidatesPerTick
                || maxEventsPerCascade < 1 || maxOperationsPerTick < 1
                || maxOperationsPerCascade < maxOperationsPerTick) {
            throw new IllegalArgumentException("Resolution limits must be positive and the cascade budget must cover a tick");
        }
    }

    public static ResolutionLimits configured() {
        // Long.getLong falls back to the default for a missing or non-numeric property.
        // Out-of-range values then fail in the compact constructor.
        return new ResolutionLimits(
                Long.getLong("veiled.resolution.candidatesPerTick", 10_000),
                Long.getLong("veiled.resolution.candidatesPerCascade", 1_000_000),
                Long.getLong("veiled.resolution.eventsPerCascade", 10_000),
                Long.getLong("veiled.resolution.operationsPerTick", OPERATIONS_PER_TICK),
                Long.getLong("veiled.resolution.operationsPerCascade", OPERATIONS_PER_CASCADE)
        );
    }
}
