/*
 * Brings a dead player back to life in a game session, updating the player, session actions,
 * lunatic observations, audit log and revival hook in order before returning the event.
 */
package net.dornerex.veiled.game.mechanics.death.life;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class LifeService {
    private final GameSession session;
    public LifeService(GameSession session) { this.session = session; }
    public Optional<GameEvent.PlayerRevived> revive(UUID playerId) {
        GamePlayer player = session.player(playerId);
        // Reviving a player who is already alive returns empty and makes none of the calls below.
        if (player.alive()) return Optional.empty();
        player.revive();
        session.actions().reconcilePlayer(player);
        session.lunaticObservations().revived(playerId);
        session.audit("revive", playerId.toString());
        session.onPlayerRevived(playerId);
        return Optional.of(new GameEvent.PlayerRevived(playerId));
    }
}
