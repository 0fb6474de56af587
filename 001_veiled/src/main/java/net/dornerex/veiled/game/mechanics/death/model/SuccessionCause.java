/*
 * Reasons a death passes to another victim; retarget stores one.
 */
package net.dornerex.veiled.game.mechanics.death.model;

public enum SuccessionCause {
    VOLUNTARY_SELF_KILL,
    POTENTIAL_MAN_REDIRECTION
}
