/*
 * Phases the night resolver reports, from IDLE through the resolution steps to COMPLETE.
 */
package net.dornerex.veiled.game.action;

public enum NightResolutionState {
    IDLE, INFORMATION_MODIFIERS, CONTROL, LETHAL, DEATH_EFFECTS, POST_LETHAL, NIGHT_END,
    INFORMATION, COMPLETE
}
