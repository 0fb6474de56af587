/*
 * A single test of whether an immunity blocks a lethal attempt.
 */
package net.dornerex.veiled.game.death;

import net.dornerex.veiled.game.action.LethalAttempt;

@FunctionalInterface
public interface LethalImmunityRule {
    boolean blocks(LethalImmunityContext context, LethalAttempt attempt);
}
