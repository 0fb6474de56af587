/*
 * Builds the presence table sent to every online player and pushes it to them as a snapshot
 * payload. Each player is marked living, dead, observer, admin observer or lobby. publish rebuilds
 * the table from the online player list and the current session. Unless forced, it broadcasts only
 * when the table or the match id differs from the last broadcast. send pushes the current table to
 * one player without touching that record.
 */
package net.dornerex.veiled.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.network.payload.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.view.PlayerPresence;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerTabPresentationService {

    private final GameManager manager;
    /**
     * Last broadcast table and match id start empty and null. So an unforced publish with nobody
     * online and no match sends nothing, and any player or match makes the first one send.
     */
    private Map<UUID, PlayerPresence> published = Map.of();
    private UUID publishedMatch;

    PlayerTabPresentationService(GameManager manager) {
        this.manager = manager;
    }

    /**
     * Session membership wins over observer status. A session player is LIVING or DEAD by what the
     * session shows publicly. Otherwise an observer entry picks admin or normal observer, and
     * anyone else is LOBBY.
     */
    public PlayerPresence presence(UUID id) {
        GameSession session = manager.session();
        if (session != null && session.findPlayer(id) != null) {
            return session.presentation().publiclyAlive(id)
                    ? PlayerPresence.LIVING
                    : PlayerPresence.DEAD;
        }
        return manager.observers().find(id)
                .map(entry -> entry.administrative()
                        ? PlayerPresence.ADMIN_OBSERVER
                        : PlayerPresence.OBSERVER)
                .orElse(PlayerPresence.LOBBY);
    }

    void publish(boolean force) {
        Map<UUID, PlayerPresence> current = new HashMap<>();
        manager.server.getPlayerList().getPlayers()
                .forEach(player -> current.put(player.getUUID(), presence(player.getUUID())));
        UUID match = manager.session() == null ? null : manager.session().matchId().value();
        // Map equality compares every player and presence, so a join, a leave or a single status
        // change triggers a broadcast.
        if (!force && current.equals(published) && Objects.equals(match, publishedMatch)) {
            return;
        }
        // Every player gets the same table, but the payload carries that player's own observer
        // mode.
        for (ServerPlayer player : manager.server.getPlayerList().getPlayers()) {
            send(player, current, match);
        }
        // Kept as an immutable copy so the next comparison is against exactly what was sent.
        published = Map.copyOf(current);
        publishedMatch = match;
    }

    void send(ServerPlayer player) {
        Map<UUID, PlayerPresence> current = new HashMap<>();
        manager.server.getPlayerList().getPlayers()
                .forEach(other -> current.put(other.getUUID(), presence(other.getUUID())));
        send(player, current, manager.session() == null ? null : manager.session().matchId().value());
    }

    private void send(ServerPlayer player, Map<UUID, PlayerPresence> current, UUID match) {
        // Players without an observer entry get a null mode; the dimension is sent only while a
        // match id exists.
        ObserverEntry entry = manager.observers().find(player.getUUID()).orElse(null);
        ServerPlayNetworking.send(player, new PlayerPresenceSnapshotPayload(
                match,
                match == null ? null : manager.startup.activeMatch.runtimeMap().level().dimension().identifier(),
                current,
                entry == null ? null : entry.mode()
        ));
    }
}
