/*
 * Gives the doubter a vote modifier that builds a FirstYesVoteRule for the voter, keyed by
 * "doubter:" plus the voter's id and stamped with the current round.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import net.dornerex.veiled.game.mechanics.meeting.VoteModifier;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.FirstYesVoteRule;

public final class DoubterVote {
    private DoubterVote() {}

    public static VoteModifier doubterVote() {
        return lock -> new FirstYesVoteRule(lock.voter().id(), lock.voter().id(), "doubter:" + lock.voter().id(),
                "doubter_vote", lock.session().round(), 10);
    }
}
