/*
 * Windows in which an action may be taken: none, free day, open day, night.
 */
package net.dornerex.veiled.game.ability;

public enum ActionWindow {
    NONE,
    FREE_DAY,
    OPEN_DAY,
    NIGHT
}
