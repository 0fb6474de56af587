/*
 * Registers the lobby action request, its result and the result's acknowledgement, and installs
 * their server receivers. Both steps run the release browser's registration first. An action is
 * executed by the room's lobby administration, and the result goes back to the sender. An
 * acknowledgement is handed to the same administration, and no reply is sent.
 */
package net.dornerex.veiled.network.receiver.setup;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionPayload;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionResultPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.WaitingRoomCoordinator;

final class LobbyAdministrationNetworking {
    private LobbyAdministrationNetworking() {
    }

    static void registerTypes() {
        LobbyReleaseBrowserNetworking.registerTypes();
        PayloadTypeRegistry.serverboundPlay().register(
                LobbyActionPayload.TYPE,
                LobbyActionPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                LobbyActionResultPayload.TYPE,
                LobbyActionResultPayload.CODEC
        );
        PayloadTypeRegistry.serverboundPlay().register(
                LobbyActionResultPayload.Acknowledge.TYPE,
                LobbyActionResultPayload.Acknowledge.CODEC
        );
    }

    static void registerServer() {
        LobbyReleaseBrowserNetworking.registerServer();
        ServerPlayNetworking.registerGlobalReceiver(
                LobbyActionPayload.TYPE,
                (request, context) -> {
                    WaitingRoomCoordinator room = ServerRuntime
                            .get(context.server()).roomPresence();
                    LobbyActionResultPayload result = room
                            .lobbyAdministration()
                            .execute(context.player(), request);
                    // A null result means that no reply is sent and the lobby status is not
                    // refreshed.
                    if (result == null) {
                        return;
                    }
                    ServerPlayNetworking.send(context.player(), result);
                    // The result is sent before the refresh. The refresh happens only for ACCEPTED
                    // or STALE_CONTEXT; any other status leaves the player's lobby status
                    // untouched.
                    if (result.status() == LobbyActionResultPayload.Status.ACCEPTED
                            || result.status() == LobbyActionResultPayload.Status.STALE_CONTEXT) {
                        room.refreshLobbyStatus(context.player());
                    }
                }
        );
        // Unlike the observer receivers, neither handler in this class queues its work through the
        // server's execute call.
        ServerPlayNetworking.registerGlobalReceiver(
                LobbyActionResultPayload.Acknowledge.TYPE,
                (request, context) -> ServerRuntime.get(context.server())
                        .roomPresence()
                        .lobbyAdministration()
                        .acknowledge(context.player(), request)
        );
    }
}
