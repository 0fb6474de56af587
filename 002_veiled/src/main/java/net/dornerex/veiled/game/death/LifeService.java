/*
 * Brings a dead player back to life within one session, then records the revival and notifies the
 * session.
 */
package net.dornerex.veiled.game.death;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.player.GamePlayer;

public final class LifeService {
    private final GameSession session;

    public LifeService(GameSession session) {
        this.session = session;
    }

    public Optional<GameEvent.PlayerRevived> revive(UUID playerId) {
        GamePlayer player = session.player(playerId);
        // Reviving a living player changes nothing and returns empty, so callers can tell that no
        // event happened.
        if (player.alive()) {
            return Optional.empty();
        }
        player.revive();
        session.audit("revive", playerId.toString());
        session.onPlayerRevived(playerId);
        return Optional.of(new GameEvent.PlayerRevived(playerId));
    }
}
