/*
 * Immutable view of the current ballot for display. The constructor copies both lists with
 * List.copyOf, which rejects null lists or elements.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;

public record MeetingDisplaySnapshot(
        long nominationId,
        UUID nominee,
        List<UUID> order,
        List<ShownVote> lockedVotes,
        UUID currentVoter,
        long turnTicksRemaining,
        boolean settling) {

    public MeetingDisplaySnapshot {
        order = List.copyOf(order);
        lockedVotes = List.copyOf(lockedVotes);
    }

    /**
     * Every field except turnTicksRemaining is compared, so a snapshot whose only change is the
     * turn countdown counts as unchanged content.
     */
    public boolean sameContent(MeetingDisplaySnapshot other) {
        return other != null
                && nominationId == other.nominationId
                && Objects.equals(nominee, other.nominee)
                && order.equals(other.order)
                && lockedVotes.equals(other.lockedVotes)
                && Objects.equals(currentVoter, other.currentVoter)
                && settling == other.settling;
    }

    public record ShownVote(UUID voter, VoteIntent intent) {}
}
