/*
 * Execution modes an ability instance can be switched between; instances start in NORMAL.
 */
package net.dornerex.veiled.game.ability;

public enum AbilityExecutionMode {
    NORMAL,
    DUD
}
