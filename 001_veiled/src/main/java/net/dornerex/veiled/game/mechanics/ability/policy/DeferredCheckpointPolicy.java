package net.dornerex.veiled.game.mechanics.ability.policy;

import net.dornerex.veiled.game.mechanics.choice.DeferredChoiceService;
import net.dornerex.veiled.game.session.state.MatchPhase;

/**
 * Deferred-checkpoint policy for abilities that can emit prompts.
 */
public enum DeferredCheckpointPolicy {

    /**
     * Always yields the CASCADE checkpoint, whatever the phase.
     */
    CASCADE,

    NIGHT_PREPARATION_OUTSIDE_NIGHT_RESOLUTION;

    /**
     * Resolves the concrete checkpoint selected by this policy for a phase.
     *
     * @param phase phase currently being resolved
     * @return checkpoint compatible with {@code phase}
     */
    public DeferredChoiceService.Checkpoint checkpoint(MatchPhase phase) {
        // For example, in FREE_DAY this policy gives NIGHT_PREPARATION. During NIGHT_RESOLUTION it
        // falls through to CASCADE.
        if (this == NIGHT_PREPARATION_OUTSIDE_NIGHT_RESOLUTION
                && phase != MatchPhase.NIGHT_RESOLUTION) return DeferredChoiceService.Checkpoint.NIGHT_PREPARATION;
        return DeferredChoiceService.Checkpoint.CASCADE;
    }
}
