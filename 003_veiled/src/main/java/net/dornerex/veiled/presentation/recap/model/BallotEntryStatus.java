/*
 * States a single voter's entry can have on a recap ballot.
 */
package net.dornerex.veiled.presentation.recap.model;

public enum BallotEntryStatus {
    LOCKED,
    NOT_REACHED,
    INELIGIBLE,
    PENDING_AT_CLOSE
}
