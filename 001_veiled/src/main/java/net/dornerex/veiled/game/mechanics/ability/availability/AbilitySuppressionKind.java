/*
 * Decides which abilities a suppression kind covers by looking at an ability's definition.
 */
package net.dornerex.veiled.game.mechanics.ability.availability;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;

public enum AbilitySuppressionKind {
	ACTIVE_NIGHT;
	/**
	 * Both conditions are needed: a night window alone, or an ACTIVE_NIGHT trigger alone, does not
	 * match.
	 */
	public boolean matches(final AbilityInstance ability) { return ability.definition().actionWindow() == ActionWindow.NIGHT && ability.definition().trigger() == AbilityTrigger.ACTIVE_NIGHT; }
}
