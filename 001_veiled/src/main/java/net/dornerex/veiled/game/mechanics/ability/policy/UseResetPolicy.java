package net.dornerex.veiled.game.mechanics.ability.policy;

/**
 * Point at which an ability's uses are reset.
 */
public enum UseResetPolicy {
    NEVER,
    EACH_DAY,
    EACH_NIGHT,
    EACH_MEETING
}
