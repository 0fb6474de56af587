package net.dornerex.veiled.game.mechanics.ability.policy;

/**
 * Execution mode for one ability attempt.
 */
public enum AbilityExecutionMode {

    /**
     * Every new AbilityInstance starts in this mode.
     */
    NORMAL,

    DUD
}
