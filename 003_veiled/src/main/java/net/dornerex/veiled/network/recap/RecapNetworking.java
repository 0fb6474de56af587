/*
 * Registers the recap and match-end payload types with their codecs and installs the server
 * handlers for the two client requests. registerTypes has to run before registerServer, because a
 * payload type must be registered before a receiver can be attached to it.
 */
package net.dornerex.veiled.network.recap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;

public final class RecapNetworking {
    private RecapNetworking() {}

    public static void registerTypes() {
        PayloadTypeRegistry.clientboundPlay().register(MatchEndPayload.TYPE, MatchEndPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchEndContentPayload.TYPE, MatchEndContentPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestMatchEndContentPayload.TYPE, RequestMatchEndContentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RecapAvailablePayload.TYPE, RecapAvailablePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RecapManifestPayload.TYPE, RecapManifestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RecapFragmentPayload.TYPE, RecapFragmentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RecapUnavailablePayload.TYPE, RecapUnavailablePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestRecapPayload.TYPE, RequestRecapPayload.CODEC);
    }

    public static void registerServer() {
        // Hands the request to the game's recap service only when a game manager exists for this
        // server and the player list still maps the sender's UUID to this very player object;
        // otherwise the request is dropped silently.
        ServerPlayNetworking.registerGlobalReceiver(RequestMatchEndContentPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.find(context.server());
            if (manager != null
                    && context.server().getPlayerList().getPlayer(context.player().getUUID()) == context.player()) {
                manager.recaps().requestLiveContent(context.player(), payload);
            }
        });
        // Unlike the content request, this one is queued with server.execute, so the manager
        // lookup and the request run as a task on the server's executor.
        ServerPlayNetworking.registerGlobalReceiver(RequestRecapPayload.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    GameManager manager = ServerRuntime.find(context.server());
                    if (manager != null
                            && context.server().getPlayerList().getPlayer(context.player().getUUID()) == context.player()) {
                        manager.recaps().request(context.player(), payload);
                    }
                }));
    }
}
