/*
 * Tracks the last tutorial status for the current public lobby context and sends action requests
 * tagged with that status's context id and sequence. receive ignores a payload whose context does
 * not match the current spatial context, whose context is not a public lobby, or that equals the
 * stored one. Every accepted change, and a clear that removes a status, requests a LOBBY_STATUS UI
 * refresh. availableActions maps each status to the actions offered for it.
 */
package net.dornerex.veiled.client.session;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialActionPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialStatusPayload;

/// Last tutorial status received for the current public lobby context.
public final class ClientLobbyTutorialState {
    private static LobbyTutorialStatusPayload current;
    private ClientLobbyTutorialState() {}

    /**
     * Reports UNAVAILABLE until a status is received.
     */
    public static LobbyTutorialStatusPayload.Status status() { return current == null ? LobbyTutorialStatusPayload.Status.UNAVAILABLE : current.status(); }

    public static void receive(LobbyTutorialStatusPayload next) {
        if (!ClientSpatialState.matches(new net.dornerex.veiled.spatial.SpatialContextId(next.contextId()),
                next.sequence()) || ClientSpatialState.context().kind() != net.dornerex.veiled.spatial.SpatialContextKind
                .PUBLIC_LOBBY || next.equals(current)) return;
        current = next;
        refresh();
    }

    public static void request(LobbyTutorialActionPayload.Action action) {
        // Nothing is sent before a status has arrived or while the channel cannot send.
        if (current == null || !ClientPlayNetworking.canSend(LobbyTutorialActionPayload.TYPE)) return;
        ClientPlayNetworking.send(new LobbyTutorialActionPayload(current.contextId(), current.sequence(), action));
    }

    /// Actions offered for each tutorial status.
    public static java.util.List<LobbyTutorialActionPayload.Action> availableActions(
            LobbyTutorialStatusPayload.Status status) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // status fails compilation until it gets a case here.
        return switch (status) {
            case AVAILABLE, COMPLETED, SKIPPED -> java.util.List.of(LobbyTutorialActionPayload.Action.START);
            case ACTIVE -> java.util.List.of(LobbyTutorialActionPayload.Action.REPLAY,
                    LobbyTutorialActionPayload.Action.PAUSE, LobbyTutorialActionPayload.Action.SKIP);
            case RESUMABLE, PAUSED -> java.util.List.of(LobbyTutorialActionPayload.Action.RESUME,
                    LobbyTutorialActionPayload.Action.SKIP);
            case UNSUPPORTED -> java.util.List.of(LobbyTutorialActionPayload.Action.SKIP);
            case UNAVAILABLE, WRITING, LOADING, STORAGE_UNAVAILABLE, INVALID_CHECKPOINT -> java.util.List.of();
        };
    }

    /**
     * Refreshes only when a status was actually removed, so clearing an empty state asks for no
     * redraw.
     */
    static void clear() { if (current != null) { current = null; refresh(); } }
    private static void refresh() { ClientUiRefresh.request(net.minecraft.client.Minecraft.getInstance(), java.util.Set.of(UiDomain.LOBBY_STATUS)); }
}
