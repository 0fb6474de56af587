/*
 * Resolves one ability intent within a resolution context, writing results into the shared
 * accumulator, and returns a boolean outcome.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.action.ResolutionAccumulator;
import net.dornerex.veiled.game.action.ResolutionContext;

@FunctionalInterface
public interface AbilityEffect {
    boolean resolve(
            ResolutionContext context,
            AbilityIntent ability,
            ResolutionAccumulator accumulator);
}
