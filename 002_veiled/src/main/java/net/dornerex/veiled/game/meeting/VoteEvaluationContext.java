/*
 * Gives vote modifiers the session, the nominee and all locked votes so they can read other
 * players' base votes. A player with no locked vote reads as UNLOCKED.
 */
package net.dornerex.veiled.game.meeting;

import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;

public record VoteEvaluationContext(GameSession session, UUID nominee, Map<UUID, LockedVote> lockedVotes) {
    public BaseVoteState baseVote(UUID playerId) {
        LockedVote vote = lockedVotes.get(playerId);
        return vote == null ? BaseVoteState.UNLOCKED : vote.baseYes() ? BaseVoteState.YES : BaseVoteState.NO;
    }
}
