/*
 * Result of one ability execution: the ability, the intent, the collected effects, and whether it
 * succeeded.
 */
package net.dornerex.veiled.game.action;

import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityIntent;

public record AbilityResolution(
        AbilityInstance ability,
        AbilityIntent intent,
        ResolutionAccumulator effects,
        boolean successful
) {
}
