/*
 * Markers a status definition carries, checked on players through their statuses.
 */
package net.dornerex.veiled.game.mechanics.status;

public enum StatusFlag {
    POISONED,
    POISON_IMMUNE,
    BLOCK_ACTIVE_ABILITIES,
    NIGHT_KILL_IMMUNE,
    DUD_ABILITIES
}
