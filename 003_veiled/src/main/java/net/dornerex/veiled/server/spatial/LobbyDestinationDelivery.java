/*
 * Sends the lobby's named destinations, each as an id and label key, to a player at most once per
 * context sequence. publish can be called repeatedly. It skips the send when the client cannot
 * receive the payload, when the player's current sequence was already sent, or when the player
 * contexts refuse dependent publishing for this context. forget drops the record so the next
 * publish sends again.
 */
package net.dornerex.veiled.server.spatial;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.network.payload.spatial.LobbyDestinationsPayload;
import net.dornerex.veiled.network.view.LobbyDestinationView;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.level.ServerPlayer;

public final class LobbyDestinationDelivery {
    private final PlayerSpatialContexts contexts;
    private final SpatialContextView context;
    private final List<LobbyDestinationView> destinations;
    /**
     * Keyed by player instance identity, so a new ServerPlayer object for the same person starts
     * with no entry.
     */
    private final Map<ServerPlayer, Long> sent = new IdentityHashMap<>();

    public LobbyDestinationDelivery(PlayerSpatialContexts contexts, SpatialContextView context, List<NamedLocation> locations) {
        this.contexts = contexts;
        this.context = context;
        // Converted once here and reused for every send.
        this.destinations = locations.stream().map(location -> new LobbyDestinationView(location.id(), location.labelKey())).toList();
    }

    public void publish(ServerPlayer player) {
        if (destinations.isEmpty() || !ServerPlayNetworking.canSend(player, LobbyDestinationsPayload.TYPE)) {
            return;
        }

        long sequence = contexts.current(player).contextSequence();
        // An absent entry yields null, which never equals the boxed sequence, so a first publish
        // proceeds.
        if (Long.valueOf(sequence).equals(sent.get(player)) || !contexts.canPublishDependents(player, context.id(), sequence)) {
            return;
        }

        try {
            ServerPlayNetworking.send(player, new LobbyDestinationsPayload(context.id().value(), sequence, context.mapId(), context.metadataRevision(), destinations));
            // Recorded only after a successful send. A failed send leaves no entry, so the next
            // publish retries.
            sent.put(player, sequence);
        } catch (RuntimeException failure) {
            Veiled.LOGGER.debug("Lobby destination delivery failed", failure);
        }
    }

    public void forget(ServerPlayer player) {
        sent.remove(player);
    }
}
