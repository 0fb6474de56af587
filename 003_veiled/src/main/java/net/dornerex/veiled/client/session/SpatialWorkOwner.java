/*
 * Snapshots the room session, connection, room and spatial context at capture time, so later work
 * can check whether that state still holds. capture must run on the client thread and returns null
 * without a connection, a context or an active cleanup scope, or when the room session does not
 * own the connection. current compares every captured field with the live values.
 */
package net.dornerex.veiled.client.session;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

public record SpatialWorkOwner(ClientCleanupScope scope, ClientRoomSession.Token token, Connection connection,
                        UUID roomEpoch, UUID matchId, PlayerSurface surface, SpatialContextId context,
                        long sequence) {
    public static SpatialWorkOwner capture(Minecraft client) {
        if (!client.isSameThread()) {
            throw new IllegalStateException("Client thread required");
        }
        ClientPacketListener raw = client.getConnection();
        RoomView room = ClientRoomState.view();
        SpatialContextView spatial = ClientSpatialState.context();
        ClientCleanupScope scope = ClientSpatialState.scope();
        // The spatial scope exists only while a context is present, so an inactive or missing
        // scope also covers context-less state.
        if (raw == null || spatial == null || scope == null || !scope.active()) {
            return null;
        }
        Connection connection = raw.getConnection();
        ClientRoomSession.Token token = ClientRoomSession.token(connection);
        if (!ClientRoomSession.owns(token, connection)) {
            return null;
        }
        // Room fields are null without a room view, so current then expects the room view to still
        // be absent.
        return new SpatialWorkOwner(
                scope, token, connection, room == null ? null : room.roomEpoch(),
                room == null ? null : room.matchId(), room == null ? null : room.surface(),
                spatial.id(), ClientSpatialState.sequence()
        );
    }

    public boolean current() {
        RoomView room = ClientRoomState.view();
        // A context change closes the scope, so this turns false even if the ids would otherwise
        // still match.
        return scope.active()
                && ClientRoomSession.owns(token, connection)
                && Objects.equals(roomEpoch, room == null ? null : room.roomEpoch())
                && Objects.equals(matchId, room == null ? null : room.matchId())
                && surface == (room == null ? null : room.surface())
                && ClientSpatialState.matches(context, sequence);
    }
}
