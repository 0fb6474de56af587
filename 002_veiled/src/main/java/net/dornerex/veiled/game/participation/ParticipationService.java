/*
 * Answers participation questions for a player from two facts: whether they are alive, and whether
 * the session's statuses hold DEVOURED for them. Living players may nominate and call an early
 * end, while only living, non-devoured players contribute votes and count toward the threshold.
 */
package net.dornerex.veiled.game.participation;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.core.CoreStatuses;
import net.dornerex.veiled.game.player.GamePlayer;

public final class ParticipationService {
    private final GameSession session;

    public ParticipationService(GameSession session) {
        this.session = session;
    }

    public boolean canNominate(GamePlayer player) {
        return player.alive();
    }

    public boolean contributesVote(GamePlayer player) {
        return player.alive() && !devoured(player);
    }

    public boolean canSpendDeadYes(GamePlayer player) {
        // The player must be dead and not devoured; a devoured dead player can spend no dead yes.
        return !player.alive() && !devoured(player);
    }

    public boolean countsTowardVoteThreshold(GamePlayer player) {
        return contributesVote(player);
    }

    public boolean canCallEarlyEnd(GamePlayer player) {
        return player.alive();
    }

    public boolean devoured(GamePlayer player) {
        return devouredStatus(player);
    }

    private boolean devouredStatus(GamePlayer player) {
        return session.statuses().find(player, CoreStatuses.DEVOURED).isPresent();
    }
}
