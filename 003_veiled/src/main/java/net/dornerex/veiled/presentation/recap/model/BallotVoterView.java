/*
 * One voter's entry on a recap ballot: the status, the vote shown, the vote counted and the
 * attached reason messages.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;

public record BallotVoterView(
        UUID player,
        BallotEntryStatus status,
        VoteIntent shown,
        EffectiveVoteState counted,
        List<RecapMessage> reasons
) {
    /**
     * A NOT_REACHED voter must carry no shown vote, no counted vote and no reasons. Every other
     * status needs both votes, and PENDING_AT_CLOSE is allowed exactly when the counted vote is
     * PENDING.
     */
    public BallotVoterView {
        Objects.requireNonNull(player);
        Objects.requireNonNull(status);
        reasons = List.copyOf(reasons);
        if (status == BallotEntryStatus.NOT_REACHED) {
            if (shown != null || counted != null || !reasons.isEmpty()) {
                throw new IllegalArgumentException("Unreached voter has a vote");
            }
        } else if (shown == null || counted == null
                || (status == BallotEntryStatus.PENDING_AT_CLOSE)
                != (counted == EffectiveVoteState.PENDING)) {
            throw new IllegalArgumentException("Invalid ballot entry");
        }
    }
}
