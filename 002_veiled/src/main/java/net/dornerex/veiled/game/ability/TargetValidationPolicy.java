/*
 * Whether target checks run at selection only, or again at resolution.
 */
package net.dornerex.veiled.game.ability;

public enum TargetValidationPolicy {
    SELECTION_ONLY,
    SELECTION_AND_RESOLUTION
}
