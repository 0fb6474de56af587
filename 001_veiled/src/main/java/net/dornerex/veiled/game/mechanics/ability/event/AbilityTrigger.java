package net.dornerex.veiled.game.mechanics.ability.event;

/**
 * When an ability should activate or trigger.
 *
 * Abilities with {@code ACTIVE_DAY} or {@code ACTIVE_NIGHT} are activated manually. Others trigger automatically.
 */
public enum AbilityTrigger {
    /** Active day ability; requires player to activate during day. */
    ACTIVE_DAY,

    /** Active night ability; requires night target selection. */
    ACTIVE_NIGHT,

    /** Triggers at the start of the game. */
    START_OF_GAME,

    /** Triggers when owner dies. */
    ON_DEATH,

    /** Triggers for a batch of deaths. */
    ON_DEATH_BATCH,

    /** Triggers when owner is executed. */
    ON_EXECUTION,

    /** Triggers in the morning. */
    ON_MORNING,

    /** Triggers in the evening. */
    ON_EVENING,

    /** Triggers when a meeting begins. */
    ON_MEETING_START,

    /** Triggers on a nomination. */
    ON_NOMINATION,

    /**
     * This trigger, the vote triggers and the execution-board triggers below fall to
     * EventRules.ANY by default. Any observed event matches unless a narrower rule is supplied.
     */
    ON_VOTE_LOCK,

    ON_VOTE_PROGRESS,

    ON_EXECUTION_BOARD_ENTRY,

    ON_EXECUTION_BOARD_FINALIZED,

    /** Triggers when early end is called. */
    ON_EARLY_END_CALL,

    /** Triggers when an ability resolves. */
    ON_ABILITY_RESOLVED,

    /** Triggers when a meeting ends. */
    ON_MEETING_END,

    /** Triggers when the owner is revived. */
    ON_REVIVE,

    /** Triggers when the owner's role changes. */
    ON_ROLE_CHANGE,

    /** Triggers each night. */
    EACH_NIGHT,

    /** Marker trigger for passive abilities. */
    PASSIVE
}
