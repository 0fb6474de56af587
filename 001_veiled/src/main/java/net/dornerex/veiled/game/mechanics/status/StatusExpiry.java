/*
 * Expiry points that a status definition can choose for its instances.
 */
package net.dornerex.veiled.game.mechanics.status;

public enum StatusExpiry {
    PERMANENT,
    START_OF_MORNING,
    END_OF_DAY,
    AFTER_ROUNDS
}
