/*
 * Whether a pending action is cancelled or still resolved when its owner dies.
 */
package net.dornerex.veiled.game.ability;

public enum PendingActionDeathPolicy {
    CANCEL_ON_DEATH,
    RESOLVE_AFTER_DEATH
}
