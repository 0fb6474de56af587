/*
 * A night choice is in one of three states: unresolved, selected with a target, or passed.
 */
package net.dornerex.veiled.game.mechanics.action.intent;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

public sealed interface NightChoice {

	record Unresolved() implements NightChoice {}

	record Selected(AbilityTarget target) implements NightChoice {}

	record Passed() implements NightChoice {}
}
