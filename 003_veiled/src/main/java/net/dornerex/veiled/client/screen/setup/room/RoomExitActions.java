/*
 * Shows a confirmation for leaving a private room, or for stopping hosting when this client runs
 * the integrated-server host for the room. open records the session token, room epoch, connection
 * and owned host in a Target. When the answer comes, current rechecks all four, so an answer to an
 * outdated dialog does nothing. On confirmation the session is marked closing, then either the
 * host is closed or the client disconnects.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.UUID;

import net.dornerex.veiled.client.hosting.HostController;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

final class RoomExitActions {
    /**
     * Snapshot of the session at the moment the dialog opened.
     */
    private record Target(
            ClientRoomSession.Token token,
            UUID epoch,
            Connection connection,
            HostController host) {}

    private RoomExitActions() {}

    /**
     * Returns the host only when the room allows sharing management, the host is running and owns
     * this client session, and the integrated server is the host's server; otherwise it returns
     * null.
     */
    private static HostController ownedHost() {
        Minecraft client = Minecraft.getInstance();
        RoomView room = ClientRoomState.view();
        HostController host = PrivateHosting.host();
        return room != null && room.capabilities().manageSharing()
                && host != null
                && host.state() == HostController.State.RUNNING
                && host.ownsCurrentClientSession()
                && client.getSingleplayerServer() == host.server()
                ? host
                : null;
    }

    /**
     * The host is compared by identity, so a host started or stopped since the dialog opened makes
     * the target outdated.
     */
    private static boolean current(Target target) {
        RoomView room = ClientRoomState.view();
        return target != null
                && room != null
                && target.epoch().equals(room.roomEpoch())
                && ClientRoomSession.owns(target.token(), target.connection())
                && ownedHost() == target.host();
    }

    static void open(PrivateRoomScreen root) {
        Minecraft client = Minecraft.getInstance();
        RoomView room = ClientRoomState.view();
        ClientPacketListener listener = client.getConnection();
        // Nothing happens unless room navigation is required, this root is the current room root,
        // a room view exists and the client has a connection.
        if (!RoomNavigation.required()
                || RoomNavigation.root() != root
                || room == null
                || listener == null) return;
        Connection connection = listener.getConnection();
        ClientRoomSession.Token token = ClientRoomSession.token(connection);
        if (token == null) return;
        Target target = new Target(token, room.roomEpoch(), connection, ownedHost());
        // The title and message depend on whether an owned host was found when the dialog opened.
        var title = Component.translatable(
                target.host() == null ? "screen.veiled.room.exit" : "screen.veiled.room.stop_hosting");
        client.gui.setScreen(RoomNavigation.roomChild(root, new ConfirmScreen(confirmed -> {
            if (!current(target)) return;
            if (!confirmed) {
                // Cancelling returns to the room root only while room navigation is still
                // required.
                if (RoomNavigation.required()) client.gui.setScreen(root);
                return;
            }
            // Mark the session as closing before tearing down the host or connection.
            ClientRoomSession.beginClosing(target.token());
            if (target.host() != null) target.host().close();
            else client.disconnectFromWorld(Component.translatable("screen.veiled.room.exit"));
        }, title, Component.translatable(
                target.host() == null ? "screen.veiled.room.exit_confirm" : "screen.veiled.room.stop_confirm"))));
    }
}
