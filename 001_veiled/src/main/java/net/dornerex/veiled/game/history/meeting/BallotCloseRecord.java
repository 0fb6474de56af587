package net.dornerex.veiled.game.history.meeting;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardUpdate;

public record BallotCloseRecord(
        long nominationId,
        Status status,
        BoardUpdate boardUpdate
) implements HistoryFact {
    /**
     * A ballot is closed either normally or because the match ended first.
     */
    public enum Status {COMPLETED, INTERRUPTED_BY_MATCH_END}
}
