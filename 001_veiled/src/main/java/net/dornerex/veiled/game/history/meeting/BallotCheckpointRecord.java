package net.dornerex.veiled.game.history.meeting;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.BaseVoteCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteStateChange;

public record BallotCheckpointRecord(
        long nominationId,
        List<UUID> order,
        List<Row> votes,
        int yesCount,
        int livingCount,
        int requiredCount,
        boolean qualified
) implements HistoryFact {
    /**
     * Both lists are copied so the checkpoint stays fixed if the caller's lists change;
     * List.copyOf also throws on a null list or null element.
     */
    public BallotCheckpointRecord {
        order = List.copyOf(order);
        votes = List.copyOf(votes);
    }

    public record Row(
            UUID voter,
            VoteIntent shown,
            EffectiveVoteState counted,
            BaseVoteCause baseCause,
            List<VoteStateChange> changes
    ) {
        /**
         * Same copy rule: changes must be non-null with no null entries.
         */
        public Row {
            changes = List.copyOf(changes);
        }
    }
}
