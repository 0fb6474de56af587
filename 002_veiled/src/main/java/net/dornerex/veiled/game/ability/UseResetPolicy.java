/*
 * Four choices for when an ability's uses reset; no logic here.
 */
package net.dornerex.veiled.game.ability;

public enum UseResetPolicy {
    NEVER,
    EACH_DAY,
    EACH_NIGHT,
    EACH_MEETING
}
