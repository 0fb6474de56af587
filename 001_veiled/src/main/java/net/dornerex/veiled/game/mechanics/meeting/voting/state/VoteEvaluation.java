/*
 * Result of one evaluation: the overall progress and each counted vote, with the list copied.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.List;

public record VoteEvaluation(VoteProgress progress, List<CountedVote> votes) {
    public VoteEvaluation {
        votes = List.copyOf(votes);
    }
}
