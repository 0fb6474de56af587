package net.dornerex.veiled.game.mechanics.ability.policy;

/** Declarative day/night timing class for an ability. */
public enum ActionWindow {
    /** No direct use. */
    NONE,
    /**
     * Only the FREE_DAY phase; meeting discussion is excluded.
     */
    FREE_DAY,
    /** Available during free day or the meeting discussion window. */
    OPEN_DAY,
    /**
     * Only NIGHT_SELECTION, not NIGHT_RESOLUTION.
     */
    NIGHT,
    /** Available whenever play is active outside night resolution. */
    ANY_TIME
}
