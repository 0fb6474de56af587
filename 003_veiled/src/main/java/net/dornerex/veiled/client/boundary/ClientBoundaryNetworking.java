/*
 * Wires incoming spatial payloads to client state. During configuration it registers receivers for
 * the two protocol payloads, whose handlers ignore the contents. During play, boundary,
 * spatial-context and guidance payloads each pass their update to ClientSpatialState.receive.
 * Lobby destination and tutorial payloads go whole to their own state holders. register has to run
 * before these payloads arrive for them to be handled.
 */
package net.dornerex.veiled.client.boundary;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.session.ClientLobbyDestinationState;
import net.dornerex.veiled.client.session.ClientLobbyTutorialState;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.network.payload.spatial.BoundaryPayload;
import net.dornerex.veiled.network.payload.spatial.BoundaryProtocolPayload;
import net.dornerex.veiled.network.payload.spatial.GuidancePayload;
import net.dornerex.veiled.network.payload.spatial.LobbyDestinationsPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialStatusPayload;
import net.dornerex.veiled.network.payload.spatial.SpatialContextPayload;
import net.dornerex.veiled.network.payload.spatial.SpatialProtocolPayload;

/// Receives authoritative boundary state from the server.
public final class ClientBoundaryNetworking {
    private ClientBoundaryNetworking() {
    }

    public static void register() {
        // Registering a global configuration receiver is what makes the client handle this payload
        // type; the body discards the payload.
        ClientConfigurationNetworking.registerGlobalReceiver(
                BoundaryProtocolPayload.TYPE,
                (payload, context) -> {
                });
        ClientConfigurationNetworking.registerGlobalReceiver(SpatialProtocolPayload.TYPE, (payload, context) -> {
        });

        ClientPayloadDispatch.register(BoundaryPayload.TYPE, (payload, context) ->
                ClientSpatialState.receive(payload.update()));
        ClientPayloadDispatch.register(SpatialContextPayload.TYPE, (payload, context) -> ClientSpatialState.receive(payload.update()));
        ClientPayloadDispatch.register(GuidancePayload.TYPE, (payload, context) -> ClientSpatialState.receive(payload.update()));
        ClientPayloadDispatch.register(LobbyDestinationsPayload.TYPE, (payload, context) -> ClientLobbyDestinationState.receive(payload));
        ClientPayloadDispatch.register(LobbyTutorialStatusPayload.TYPE, (payload, context) -> ClientLobbyTutorialState.receive(payload));
    }
}
