/*
 * Bundles the session, the rule's owning player, the nomination, the vote and its progress for a
 * board qualification rule.
 */
package net.dornerex.veiled.game.mechanics.meeting.board;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.VoteSession;
import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationSession;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.LockedVote;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteProgress;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record BoardQualificationContext(
        GameSession session,
        GamePlayer owner,
        NominationSession nomination,
        VoteSession vote,
        VoteProgress progress
) {

    /**
     * True only when the player has a lock whose base intent is yes, before any modifier; a player
     * with no lock gives false.
     */
    public boolean baseYes(UUID player) {
        LockedVote lock = vote.lockedVotes().get(player);
        return lock != null && lock.baseYes();
    }
}
