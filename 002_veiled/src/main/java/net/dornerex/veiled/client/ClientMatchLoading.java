/*
 * Keeps the latest match loading request from the server and, on every client tick, checks whether
 * the player is in the requested dimension and chunk with that chunk loaded. Once all three hold,
 * a ready message carrying the match id and token is sent and the request is forgotten. A newer
 * request replaces the stored one, and disconnecting or clear with the matching match id drops it.
 */
package net.dornerex.veiled.client;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.network.payload.MatchClientLoadingPayload;
import net.dornerex.veiled.network.payload.MatchClientReadyPayload;

public final class ClientMatchLoading {
    private static MatchClientLoadingPayload pending;

    private ClientMatchLoading() {
    }

    public static void clear(UUID matchId) {
        if (pending != null && pending.matchId().equals(matchId)) pending = null;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MatchClientLoadingPayload.TYPE,
                (received, context) -> context.client().execute(() -> pending = received));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> pending = null);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Reads the field once so the whole check and the send use the same request.
            MatchClientLoadingPayload request = pending;
            if (request == null || client.level == null || client.player == null
                    || !client.level.dimension().identifier().toString().equals(request.dimension())) return;
            // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors
            // negatives; e.g. x = 31 gives 1, and x = -1 gives -1.
            if (client.player.blockPosition().getX() >> 4 != request.chunkX()
                    || client.player.blockPosition().getZ() >> 4 != request.chunkZ()
                    || !client.level.hasChunk(request.chunkX(), request.chunkZ())) return;
            ClientPlayNetworking.send(new MatchClientReadyPayload(request.matchId(), request.token()));
            // Clearing after the send means each request gets at most one ready reply.
            pending = null;
        });
    }
}
