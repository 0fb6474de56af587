/*
 * Sends each match participant a shop view and pushes updates only when the view changes. prepare
 * builds a fingerprint of each player's shop inputs and reuses the cached view while it is
 * unchanged. It projects new content only when the inputs differ and increases a per-player
 * revision only when the content or mutation permission actually changed. tick sends when a
 * player's delivered revision or connection object differs from the latest. revoke sends an
 * unavailable view to everyone served so far and forgets all state, so the next view starts again
 * at revision 0.
 */
package net.dornerex.veiled.server.match;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopViewPayload;
import net.dornerex.veiled.network.receiver.gameplay.ShopNetworking;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ShopViewPublisher {
    public record Content(boolean available, int coins, int day,
            List<ShopViewPayload.Offer> offers, List<ShopViewPayload.Order> orders) {
        /**
         * The lists are copied, so a Content value cannot change afterwards and equality checks in
         * prepare stay stable.
         */
        public Content {
            offers = List.copyOf(offers); orders = List.copyOf(orders);
        }
    }

    /**
     * Cheap fingerprint checked before the shop is projected; orders holds the shop's revision
     * number for the player.
     */
    private record Inputs(boolean available, boolean mutationsAllowed, int day, int coins, long orders) {}

    private record Prepared(Inputs inputs, Content content, long revision) {}

    private record Delivery(ServerPlayer connection, long revision) {}

    private final Map<UUID, Prepared> current = new HashMap<>();
    private final Map<UUID, Delivery> delivered = new HashMap<>();

    private Prepared prepare(GameSession session, ServerPlayer player, boolean revoke) {
        var manager = ServerRuntime.get(player.level().getServer());
        // Available only if not revoking, the session is the manager's current session, and the
        // player is a participant in it.
        boolean available = !revoke && manager.session() == session
                && session.findPlayer(player.getUUID()) != null;
        boolean mutationsAllowed = available && session.playerActions().shopMutationsAllowed(
                player.getUUID(), MatchPhysicalAccess.canShop(manager, session, player));
        var inputs = new Inputs(available, mutationsAllowed, session.round(),
                available ? session.shop().balance(player.getUUID()) : 0,
                available ? session.shop().revision(player.getUUID()) : 0L);
        var previous = current.get(player.getUUID());
        // Equal inputs return the cached result, so ShopNetworking.project is skipped and the
        // revision stays the same.
        if (previous != null && previous.inputs().equals(inputs)) {
            return previous;
        }
        var content = available ? ShopNetworking.project(session, player.getUUID())
                : new Content(false, 0, session.round(), List.of(), List.of());
        // The first view gets revision 0, and later views add 1 only when the content or the
        // mutation flag changed. A shop revision bump that projects identical content keeps the
        // revision, so tick sends nothing.
        long revision = previous == null ? 0L
                : previous.revision() + (previous.content().equals(content)
                        && previous.inputs().mutationsAllowed() == mutationsAllowed ? 0 : 1);
        var prepared = new Prepared(inputs, content, revision);
        current.put(player.getUUID(), prepared);
        return prepared;
    }

    public void send(GameSession session, ServerPlayer player, UUID requestId) {
        send(session, player, requestId, prepare(session, player, false));
    }

    private void send(GameSession session, ServerPlayer player, UUID requestId, Prepared prepared) {
        var content = prepared.content();
        ServerPlayNetworking.send(player, new ShopViewPayload(session.matchId().value(), requestId,
                prepared.revision(), content.available(), prepared.inputs().mutationsAllowed(),
                content.coins(),
                content.day(), content.offers(), content.orders()));
        // Stores the player object as well as the revision, so a reconnect with a new ServerPlayer
        // instance triggers a resend even when the revision is unchanged.
        delivered.put(player.getUUID(), new Delivery(player, prepared.revision()));
    }

    public void tick(GameSession session, MinecraftServer server) {
        var online = new HashSet<UUID>();
        for (GamePlayer participant : session.players()) {
            var player = server.getPlayerList().getPlayer(participant.id());
            if (player == null) {
                continue;
            }
            online.add(player.getUUID());
            var prepared = prepare(session, player, false);
            var delivery = delivered.get(player.getUUID());
            // Skips the send only when both the connection and the revision match what was last
            // delivered.
            if (delivery != null && delivery.connection() == player
                    && delivery.revision() == prepared.revision()) {
                continue;
            }
            try {
                send(session, player, new UUID(0L, 0L), prepared);
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn("Shop projection delivery failed for {}", player.getUUID(), failure);
            }
        }
        // Deliveries for players not found online are dropped, but their cached views in current
        // are kept.
        delivered.keySet().retainAll(online);
    }

    public void revoke(GameSession session, MinecraftServer server) {
        // Iterates over a copy because send writes into delivered.
        for (UUID id : List.copyOf(delivered.keySet())) {
            var player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                // Revoking forces an unavailable, empty view, which differs from any available
                // content and so raises the revision sent.
                send(session, player, new UUID(0L, 0L), prepare(session, player, true));
            }
        }
        current.clear(); delivered.clear();
    }
}
