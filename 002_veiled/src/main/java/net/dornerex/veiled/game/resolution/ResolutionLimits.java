/*
 * Holds three budgets for rule resolution, the candidates one tick and one cascade may step and
 * the events one cascade may queue, checked when built and readable from system properties.
 */
package net.dornerex.veiled.game.resolution;

/**
 * Bounds the candidates and events one rule cascade may consume.
 */
public record ResolutionLimits(
        long maxCandidatesPerTick,
        long maxCandidatesPerCascade,
        long maxEventsPerCascade
) {
    public ResolutionLimits {
        // The cascade candidate budget must be at least the per-tick one; for example, 10,000 per
        // tick needs a cascade cap of 10,000 or more.
        if (maxCandidatesPerTick < 1
                || maxCandidatesPerCascade < maxCandidatesPerTick
                || maxEventsPerCascade < 1) {
            throw new IllegalArgumentException("Resolution limits must be positive and the cascade budget must cover a tick");
        }
    }

    public static ResolutionLimits configured() {
        // Long.getLong falls back to the default when a property is unset or not a valid long.
        return new ResolutionLimits(
                Long.getLong("veiled.resolution.candidatesPerTick", 10_000L),
                Long.getLong("veiled.resolution.candidatesPerCascade", 1_000_000L),
                Long.getLong("veiled.resolution.eventsPerCascade", 10_000L)
        );
    }
}
