package net.dornerex.veiled.game.mechanics.ability.definition;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.status.StatusDefinition;

/**
 * Effectful ability logic. {@link #begin} wraps the work of one resolution,
 * {@link #resolve} runs it to completion.
 */
@FunctionalInterface
public interface AbilityEffect {

    /**
     * Wraps {@link #resolve} as work that runs once when finished.
     */
    default ExactWork<Boolean> begin(ResolutionContext context,
                                     AbilityIntent intent,
                                     ResolutionAccumulator out) {
        // The lambda captures context, intent and out; resolve runs only when ExactWork invokes
        // it.
        return ExactWork.once(() -> resolve(context, intent, out));
    }

    /** Resolves the ability and writes its effects to the accumulator. */
    boolean resolve(ResolutionContext context, AbilityIntent intent, ResolutionAccumulator out);

    /**
     * Effect whose logic lives in {@link #begin}; {@link #resolve} finishes that work.
     */
    @FunctionalInterface
    interface Resumable extends AbilityEffect {
        /**
         * Redeclared abstract so that begin, not resolve, is the single method to implement.
         * Without it, the default begin and default resolve would call each other endlessly.
         */
        @Override
        ExactWork<Boolean> begin(ResolutionContext context,
                                 AbilityIntent intent,
                                 ResolutionAccumulator out);

        @Override
        default boolean resolve(ResolutionContext context, AbilityIntent intent, ResolutionAccumulator out) {
            // Finishes the begun work at once and returns its result.
            return begin(context, intent, out).finish();
        }
    }

    /**
     * The target must be a PlayerTarget. Any other target throws ClassCastException when the
     * effect resolves. The effect always reports success.
     */
    static AbilityEffect singlePlayerStatus(StatusDefinition status, int duration) {
        return (context, intent, out) -> {
            AbilityTarget.PlayerTarget player = (AbilityTarget.PlayerTarget) intent.target();
            out.status(new StatusApplication(intent.actorId(), player.playerId(), status, duration));
            return true;
        };
    }
}
