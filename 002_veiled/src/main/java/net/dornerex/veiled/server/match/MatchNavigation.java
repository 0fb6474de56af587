/*
 * Streams a match's navigation data to participants who stand in the match's runtime level. Each
 * tick, a player gets a manifest when first seen, an access update whenever its projected access
 * changes, and a share of at most 16 graph fragments split across players. Fragments flow only
 * after request starts a player's stream, and per-player progress lives in a Delivery that is
 * dropped when the player leaves the level or is forgotten.
 */
package net.dornerex.veiled.server.match;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.navigation.NavigationAccessSnapshot;
import net.dornerex.veiled.navigation.NavigationTransferData;
import net.dornerex.veiled.network.payload.NavigationAccessPayload;
import net.dornerex.veiled.network.payload.NavigationGraphFragmentPayload;
import net.dornerex.veiled.network.payload.NavigationManifestPayload;
import net.minecraft.server.level.ServerPlayer;

public final class MatchNavigation {
    private static final int REFRESH_TICKS = 100;
    private final MinecraftMatchHost host;
    private final GameSession session;
    private final NavigationTransferData data;
    private final NavigationAccessProjector projector;

    /**
     * next is the index of the next fragment to send: -1 before any request, and equal to the
     * fragment count once finished. retryAfter is the earliest tick at which a new request is
     * accepted.
     */
    private static final class Delivery {
        final ServerPlayer player;
        int next = -1;
        long retryAfter;
        NavigationAccessSnapshot access;
        Delivery(final ServerPlayer player) { this.player = player; }
    }

    private final Map<UUID, Delivery> deliveries = new LinkedHashMap<>();
    private int rotation;
    private long revision;

    public MatchNavigation(final MinecraftMatchHost host,
                           final GameSession session,
                           final NavigationTransferData data) {
        this.host = host;
        this.session = session;
        this.data = data;
        this.projector = new NavigationAccessProjector(position ->
                MatchPortalStateController.isNightLocked(
                        host.runtimeLevel(), position));
    }

    /// Deliver transfer data and bounded graph fragments.
    public void tick() {
        if (data == null) return;
        final var online = new HashSet<UUID>();
        for (final var participant : session.players()) {
            final var player = host.player(participant.id());
            // Players who are offline or in another level are left out of online, so their
            // delivery is dropped below and they receive a fresh manifest when they return.
            if (player == null || player.level() != host.runtimeLevel()) continue;
            online.add(participant.id());
            var delivery = deliveries.get(participant.id());
            // A different ServerPlayer object for the same id also counts as new and restarts
            // delivery with a manifest.
            if (delivery == null || delivery.player != player) {
                delivery = new Delivery(player);
                deliveries.put(participant.id(), delivery);
                ServerPlayNetworking.send(player, new NavigationManifestPayload(
                        session.matchId().value(), host.runtimeWorldId(), session.map().revision(),
                        data.hash(), data.length(), data.fragments()));
            }
            final var projected = projector.forPlayer(
                    session, participant.id(), data.graph(), 0L);
            // Access is resent only when the projection changed, each time with a fresh shared
            // revision number.
            if (!projected.equals(delivery.access)) {
                delivery.access = projected;
                ServerPlayNetworking.send(player, new NavigationAccessPayload(
                        session.matchId().value(), ++revision,
                        projected.permitted(), projected.blockedPortals()));
            }
        }
        deliveries.keySet().retainAll(online);
        final var active = List.copyOf(deliveries.values());
        if (active.isEmpty()) return;
        int budget = 16; // Fragments per tick, shared across all players.
        // Advancing rotation changes which player is served first each tick, so the shared budget
        // does not always favour the same player.
        final int first = Math.floorMod(rotation++, active.size());
        // Each round gives at most one fragment to each streaming player, so a player gets at most
        // 4 per tick; with 10 streaming players, round one sends 10 and round two sends the
        // remaining 6.
        for (int round = 0; round < 4 && budget > 0; ++round) {
            for (int i = 0; i < active.size() && budget > 0; ++i) {
                final var delivery = active.get((first + i) % active.size());
                if (delivery.next < 0 || delivery.next == data.fragments()) continue;
                ServerPlayNetworking.send(delivery.player, new NavigationGraphFragmentPayload(
                        session.matchId().value(), data.hash(), delivery.next,
                        data.fragment(delivery.next)));
                ++delivery.next;
                --budget;
            }
        }
    }

    public void request(final UUID player, final UUID match, final String hash) {
        final var delivery = deliveries.get(player);
        if (data == null || delivery == null || !session.matchId().value().equals(match)
                || !data.hash().equals(hash) || session.currentTick() < delivery.retryAfter
                || delivery.next >= 0 && delivery.next < data.fragments()) return;
        delivery.next = 0;
        // A restart resends from fragment 0 and blocks further restarts for 100 ticks; for
        // example, a request at tick 500 allows the next one at tick 600.
        delivery.retryAfter = session.currentTick() + REFRESH_TICKS;
    }

    public void forget(final UUID player) {
        deliveries.remove(player);
    }
}
