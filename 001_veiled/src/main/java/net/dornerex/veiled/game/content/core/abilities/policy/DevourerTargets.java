package net.dornerex.veiled.game.content.core.abilities.policy;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Session-relative queries for devoured players. */
public final class DevourerTargets {
    private DevourerTargets() {
    }

    /** Number of living players still devoured by `owner`. */
    public static long livingDevouredBy(GameSession session, GamePlayer owner) {
        // Dead players are left out of the count, and so are devoured players whose status comes
        // from a different owner id. The count is 0 when none match.
        return session.players().stream().filter(GamePlayer::alive)
                .filter(player -> session.statuses().find(player, CoreStatuses.DEVOURED, owner.id()).isPresent()).count();
    }
}
