/*
 * Inputs shared by vote modifiers: the session, the nominee and the locked votes keyed by player.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;

public record VoteEvaluationContext(GameSession session, UUID nominee, Map<UUID, LockedVote> lockedVotes) {
    public BaseVoteState baseVote(UUID playerId) {
        LockedVote vote = lockedVotes.get(playerId);
        // A missing entry means UNLOCKED; otherwise the locked baseYes flag picks YES or NO.
        return vote == null ? BaseVoteState.UNLOCKED : vote.baseYes() ? BaseVoteState.YES : BaseVoteState.NO;
    }
}
