/*
 * Outcome of a match as it applies to one player.
 */
package net.dornerex.veiled.presentation.recap.model;

public enum PersonalResult {
    WIN,
    LOSS,
    NO_CONTEST,
    OBSERVER
}
