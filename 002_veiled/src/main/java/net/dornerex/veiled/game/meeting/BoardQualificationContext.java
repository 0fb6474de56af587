/*
 * Inputs given to a board qualification rule for one rule owner during one vote.
 */
package net.dornerex.veiled.game.meeting;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record BoardQualificationContext(
        GameSession session,
        GamePlayer owner,
        NominationSession nomination,
        VoteSession vote,
        VoteProgress progress
) {
    /**
     * Returns false when the player has no locked vote, or locked one without a base yes.
     */
    public boolean baseYes(UUID player) {
        LockedVote locked = vote.lockedVotes().get(player);
        return locked != null && locked.baseYes();
    }
}
