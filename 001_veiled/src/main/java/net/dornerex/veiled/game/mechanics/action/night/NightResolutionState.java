/*
 * Names the stages of night resolution, declared from IDLE through COMPLETE.
 */
package net.dornerex.veiled.game.mechanics.action.night;

public enum NightResolutionState {
    IDLE,
    INFORMATION_MODIFIERS,
    CONTROL,
    LETHAL,
    DEATH_EFFECTS,
    POST_LETHAL,
    NIGHT_END,
    INFORMATION,
    COMPLETE
}
