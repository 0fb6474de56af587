package net.dornerex.veiled.client.boundary;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.network.payload.spatial.BoundaryPayload;
import net.dornerex.veiled.network.payload.spatial.BoundaryProtocolPayload;

/// Receives authoritative boundary state from the server.
public final class ClientBoundaryNetworking {
    private ClientBoundaryNetworking() {
    }

    public static void register() {
        // The handler does nothing with the payload. Only the receiver registration takes effect
        // here.
        ClientConfigurationNetworking.registerGlobalReceiver(
                BoundaryProtocolPayload.TYPE,
                (payload, context) -> {
                });

        // ClientSpatialState gets only the update here. ClientBoundaryState.receive also needs a
        // context cursor.
        ClientPayloadDispatch.register(BoundaryPayload.TYPE, (payload, context) ->
                ClientSpatialState.receive(payload.update()));
    }
}
