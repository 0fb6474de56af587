package net.dornerex.veiled.game.history.meeting;

/**
 * Why a vote outcome's nominee was not placed on the board.
 */
public enum VoteBoardRejectionReason {
    NOMINEE_NOT_LIVING,
    PASSING_THRESHOLD_NOT_MET,
    QUALIFICATION_BLOCKED,
    ALREADY_ON_BOARD,
    PLACEMENT_SCORE_TOO_LOW
}
