/*
 * Sends at most one lobby administration request at a time and records the server's verdict for
 * the lobby status UI. request builds the payload with a fresh operation id, tags it with the
 * current session token and calls retry to send it. retry resends that same payload only while the
 * session, the room epoch and the administration rights still match. receive acknowledges accepted
 * results and resolves the pending request only when both the operation id and the owning session
 * match. ClientRoomState.clear calls clear.
 */
package net.dornerex.veiled.client.setup;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.session.ClientUiRefresh;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionPayload;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionResultPayload;
import net.dornerex.veiled.network.view.setup.room.LobbyActionToken;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminAction;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;

/**
 * Client state for Lobby administration requests.
 */
public final class ClientLobbyActions {

    /**
     * The outstanding request and the session token it was made under; null when nothing awaits a
     * result.
     */
    private static Pending pending;
    private static LobbyActionResultPayload.Status feedback;

    private ClientLobbyActions() {}

    public static void register() {
        ClientPayloadDispatch.register(LobbyActionResultPayload.TYPE,
                (value, context) -> receive(value));
    }

    public static boolean pending() {
        return pending != null;
    }

    public static LobbyActionResultPayload.Status feedback() {
        return feedback;
    }

    public static void request(LobbyAdminAction action, LobbyActionToken expected) {
        RoomView room = ClientRoomState.view();
        // Nothing is sent if there is no room, the token's epoch is stale, administration rights
        // are absent, another request is outstanding, or the channel cannot send.
        if (room == null || !room.roomEpoch().equals(expected.roomEpoch())
                || room.lobbyStatus().flatMap(LobbyStatusView::administration).isEmpty()
                || pending != null || !ClientPlayNetworking.canSend(LobbyActionPayload.TYPE)) return;
        // Old feedback is cleared so the UI shows only the result of this request.
        pending = new Pending(ClientRoomSession.token(), new LobbyActionPayload(UUID.randomUUID(), expected, action));
        feedback = null;
        retry();
    }

    public static void retry() {
        RoomView room = ClientRoomState.view();
        if (pending == null || room == null || !pending.owner().equals(ClientRoomSession.token())
                || !room.roomEpoch().equals(pending.request().expected().roomEpoch())
                || room.lobbyStatus().flatMap(LobbyStatusView::administration).isEmpty()
                || !ClientPlayNetworking.canSend(LobbyActionPayload.TYPE)) return;
        // Every retry resends the same operation id, so repeated sends refer to one operation.
        ClientPlayNetworking.send(pending.request());
        refresh();
    }

    private static void receive(LobbyActionResultPayload result) {
        RoomView room = ClientRoomState.view();
        if (room == null || !room.roomEpoch().equals(result.roomEpoch())) return;
        // Any accepted result in the current epoch is acknowledged before the code checks whether
        // it matches this client's pending request.
        if (result.status() == LobbyActionResultPayload.Status.ACCEPTED) {
            ClientPlayNetworking.send(new LobbyActionResultPayload.Acknowledge(
                    result.operationId(), result.roomEpoch()));
        }
        // A result from another session or for another operation leaves pending untouched.
        if (pending == null || !pending.owner().equals(ClientRoomSession.token())
                || !pending.request().operationId().equals(result.operationId())) return;
        pending = null;
        feedback = result.status();
        refresh();
    }

    static void clear() {
        pending = null;
        feedback = null;
    }

    private static void refresh() {
        ClientUiRefresh.request(Minecraft.getInstance(), Set.of(UiDomain.LOBBY_STATUS));
    }

    private record Pending(ClientRoomSession.Token owner, LobbyActionPayload request) {}
}
