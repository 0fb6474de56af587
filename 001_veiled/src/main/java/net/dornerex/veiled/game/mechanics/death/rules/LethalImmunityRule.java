package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;

/// Immunity/protection predicate deciding whether a lethal attempt is blocked.
@FunctionalInterface
public interface LethalImmunityRule {
    /**
     * Returns true when the attempt is blocked for the context owner.
     */
    boolean blocks(LethalImmunityContext context, LethalAttempt attempt);
}
