/*
 * Reasons a vote outcome can give for not placing a nominee.
 */
package net.dornerex.veiled.game.history;

public enum VoteBoardRejectionReason {
    NOMINEE_NOT_LIVING,
    PASSING_THRESHOLD_NOT_MET,
    QUALIFICATION_BLOCKED,
    ALREADY_ON_BOARD,
    PLACEMENT_SCORE_TOO_LOW
}
