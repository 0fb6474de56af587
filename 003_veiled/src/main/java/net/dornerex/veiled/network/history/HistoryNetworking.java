/*
 * Registers the request and page channels for the play phase and serves each page request. It
 * looks up the server runtime and drops the request silently unless a session runs on a
 * MinecraftMatchHost. It also drops the request if the participant network refuses the player's
 * read traffic; otherwise the host's view publisher builds the reply.
 */
package net.dornerex.veiled.network.history;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.dornerex.veiled.server.match.MinecraftMatchHost;

/** Admits history page requests and answers them through the match host's view publisher. */
public final class HistoryNetworking {

    private HistoryNetworking() {}

    public static void registerTypes() {
        PayloadTypeRegistry.serverboundPlay().register(HistoryRequestPayload.TYPE, HistoryRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HistoryPagePayload.TYPE, HistoryPagePayload.CODEC);
    }

    public static void registerServer() {
        ServerPlayNetworking.registerGlobalReceiver(HistoryRequestPayload.TYPE, (request, context) -> {
            var manager = ServerRuntime.get(context.server());
            var player = context.player();
            var session = manager.session();
            // A missing session or another host type gives no reply at all, not an error.
            if (session == null || !(session.host() instanceof MinecraftMatchHost host)) return;
            if (!manager.participantNetwork().admit(context.server(), player, ParticipantNetworkRuntime.Traffic.READ)) return;
            HistoryPagePayload response = host.viewPublisher().readHistory(player, request);
            // A null result sends nothing, so the client gets no answer to that request.
            if (response != null) ServerPlayNetworking.send(player, response);
        });
    }
}
