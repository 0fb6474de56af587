/*
 * Suppression kinds. The only kind matches abilities that both act in the night window and have
 * the active-night trigger.
 */
package net.dornerex.veiled.game.ability;

public enum AbilitySuppressionKind {
    ACTIVE_NIGHT;

    public boolean matches(AbilityInstance ability) {
        return ability.definition().actionWindow() == ActionWindow.NIGHT
                && ability.definition().trigger() == AbilityTrigger.ACTIVE_NIGHT;
    }
}
