/*
 * Holds one pending match-loading request from the server and sends a ready payload during a
 * client tick once conditions are met. The conditions are that the local player stands in the
 * requested dimension and chunk, that chunk is loaded, and the boundary state matches. The loading
 * payload handler stores the request and points ClientPortalPolicyState at the match, both on the
 * client thread. Disconnecting drops both. Only the latest request is kept, so a newer one
 * replaces an older one that was never answered.
 */
package net.dornerex.veiled.client.session;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.boundary.ClientBoundaryState;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.network.payload.match.MatchClientLoadingPayload;
import net.dornerex.veiled.network.payload.match.MatchClientReadyPayload;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.minecraft.resources.Identifier;

public final class ClientMatchLoading {
    /**
     * The single outstanding request; null means there is nothing to report.
     */
    private static MatchClientLoadingPayload pending;

    private ClientMatchLoading() {}

    /**
     * Clears only when the pending request belongs to matchId, so a late clear for an earlier
     * match leaves a newer request in place.
     */
    public static void clear(UUID matchId) {
        if (pending != null && pending.matchId().equals(matchId)) pending = null;
    }

    public static void register() {
        ClientPayloadDispatch.register(MatchClientLoadingPayload.TYPE, (packet, context) -> {
            MatchClientLoadingPayload payload = packet;
            // Runs on the client thread, the same thread the tick callback reads pending and
            // portal state on.
            context.client().execute(() -> {
            pending = payload;
            ClientPortalPolicyState.matchLoading(
                payload.matchId(),
                Identifier.parse(payload.dimension()));
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            pending = null;
            ClientPortalPolicyState.clear();
        });
        // Report readiness once the player's chunk and the boundary state for the match are loaded.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Copied to a local so every check and the send below use one request.
            MatchClientLoadingPayload request = pending;
            if (request == null || client.level == null || client.player == null) return;
            if (!client.level.dimension().identifier().toString().equals(request.dimension())) return;
            // Shifting a block coordinate right by 4 gives its chunk coordinate, rounding toward
            // negative infinity: x = -17 gives chunk -2.
            if ((client.player.blockPosition().getX() >> 4) != request.chunkX()
                || (client.player.blockPosition().getZ() >> 4) != request.chunkZ()) return;
            if (!client.level.hasChunk(request.chunkX(), request.chunkZ())) return;
            if (!ClientBoundaryState.readyFor(new SpatialContextId(request.contextId()), request.contextSequence(), request.boundaryRevision())) return;
            ClientPlayNetworking.send(new MatchClientReadyPayload(request.matchId(), request.token()));
            // Cleared after sending, so readiness is reported once per request.
            pending = null;
        });
    }
}
