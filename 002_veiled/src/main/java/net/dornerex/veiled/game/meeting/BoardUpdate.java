/*
 * Outcome of ExecutionBoard.consider: the candidate was added, replaced an entry, or was rejected
 * with a reason.
 */
package net.dornerex.veiled.game.meeting;

public sealed interface BoardUpdate permits BoardUpdate.Rejected, BoardUpdate.Added, BoardUpdate.Replaced {
    record Added(BoardEntry entry) implements BoardUpdate {
    }

    record Replaced(BoardEntry removed, BoardEntry added) implements BoardUpdate {
    }

    /**
     * requiredPlacementScore may be null; ExecutionBoard passes null for ALREADY_ON_BOARD and the
     * weakest score plus one for PLACEMENT_SCORE_TOO_LOW.
     */
    record Rejected(RejectionReason reason, Integer requiredPlacementScore) implements BoardUpdate {
    }

    enum RejectionReason {NOMINEE_NOT_LIVING, PASSING_THRESHOLD_NOT_MET, QUALIFICATION_BLOCKED, ALREADY_ON_BOARD, PLACEMENT_SCORE_TOO_LOW}
}
