/*
 * Final tally entry for one voter: the shown intent, the counted state, the base cause, the
 * changes applied and the first-yes rules still pending. Both lists are copied on construction.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.List;
import java.util.UUID;

public record CountedVote(UUID voter, VoteIntent shown, EffectiveVoteState counted, BaseVoteCause baseCause, List<VoteStateChange> changes, List<FirstYesVoteRule> pendingConsumptions) {
    public CountedVote {
        changes = List.copyOf(changes);
        pendingConsumptions = List.copyOf(pendingConsumptions);
    }
}
