/*
 * Holds the latest room view and applies the client-side effects of each change. update accepts a
 * view only when none is held, or when it has the same epoch and a higher revision. It then
 * requests UI refreshes, reauthorizes book references, and clears dependent diagram, shop and
 * setup state according to surface and capabilities. The class also tracks one readiness request:
 * setReady creates it from the current ready token, update drops it once the token moves, and
 * readyResult resolves it by operation id. clear resets everything and increments generation.
 */
package net.dornerex.veiled.client.setup;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.screen.book.workspace.ClientLetterInbox;
import net.dornerex.veiled.client.screen.diagram.ClientDiagramModels;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientShopState;
import net.dornerex.veiled.client.session.ClientUiRefresh;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.network.payload.setup.room.RoomReadyResultPayload;
import net.dornerex.veiled.network.payload.setup.room.SetRoomReadyPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.LobbyPresence;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.ReadyToken;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Client copy of the current room view and the pending readiness request.
 */
public final class ClientRoomState {

    /**
     * Only view and generation are volatile, so reads from other threads see their latest writes;
     * the other fields have no such guarantee.
     */
    private static volatile RoomView view;
    /**
     * Only clear increments this, so comparing it with a saved value shows whether a reset
     * happened in between.
     */
    private static volatile long generation;
    private static SetRoomReadyPayload pendingReady;
    private static RoomReadyResultPayload readyFeedback;
    private static String readyContextChange;

    private ClientRoomState() {}

    public static RoomView view() {
        return view;
    }

    public static long generation() {
        return generation;
    }

    public static boolean update(RoomView incoming) {
        return update(incoming, null);
    }

    public static boolean update(RoomView incoming, UUID viewer) {
        // A view from another epoch is always rejected, so clear must run before another room's
        // view can be installed. With revision 7 held, an incoming 7 or 6 returns false with no
        // side effects.
        if (view != null && (!view.roomEpoch().equals(incoming.roomEpoch())
                || incoming.roomRevision() <= view.roomRevision())) return false;
        // On the first view, any non-null join code counts as a change.
        boolean codeChanged = view == null ? incoming.joinCode() != null :
                !Objects.equals(view.joinCode(), incoming.joinCode());
        // The readiness reason is tracked only when the caller names the viewer.
        if (viewer != null) {
            RoomPlayerView before = view == null ? null : view.players().stream()
                    .filter(row -> row.playerId().equals(viewer)).findFirst().orElse(null);
            RoomPlayerView after = incoming.players().stream()
                    .filter(row -> row.playerId().equals(viewer)).findFirst().orElse(null);
            // A viewer who is absent from the room or not included loses any recorded reason.
            if (after == null || !after.included()) {
                readyContextChange = null;
            } else if (view != null && view.roomEpoch().equals(incoming.roomEpoch())
                    && before != null && before.readiness() == ReadyState.READY
                    && after.readiness() != ReadyState.READY) {
                // Reached when the viewer went from READY to not ready within one epoch. The
                // reason comes from the first ready-token revision that differs, checked in the
                // order selection, public rules, roster; if none differ, the previous reason
                // stays.
                ReadyToken old = view.readyToken(), now = incoming.readyToken();
                if (old.selectionRevision() != now.selectionRevision()) {
                    readyContextChange = "screen.veiled.room.readiness.map_changed";
                } else if (old.publicRulesRevision() != now.publicRulesRevision()) {
                    readyContextChange = "screen.veiled.room.readiness.rules_changed";
                } else if (old.rosterRevision() != now.rosterRevision()) {
                    readyContextChange = "screen.veiled.room.readiness.roster_changed";
                }
            }
        }
        // The lobby UI is refreshed when the status appears, disappears or changes, or, while a
        // status exists, when surface, stage, capabilities or the viewer's presence change; with a
        // null viewer both presences are null and never differ.
        boolean lobbyChanged = view == null ? incoming.lobbyStatus().isPresent() :
                !incoming.lobbyStatus().equals(view.lobbyStatus()) || incoming.lobbyStatus().isPresent()
                        && (incoming.surface() != view.surface()
                        || incoming.stage() != view.stage()
                        || !incoming.capabilities().equals(view.capabilities())
                        || presence(view, viewer) != presence(incoming, viewer));
        // The view is installed before the notifications below, so any of them that call view()
        // get the incoming one.
        view = incoming;
        if (lobbyChanged) ClientUiRefresh.request(Minecraft.getInstance(), Set.of(UiDomain.LOBBY_STATUS));
        ClientAudienceState.roomUpdated();
        if (codeChanged) {
            ClientLetterInbox.referencesChanged();
            ClientUiRefresh.request(Minecraft.getInstance(), Set.of(UiDomain.LETTERS));
        }
        // A pending ready request or failure feedback tied to an older ready token no longer
        // applies and is dropped.
        if (pendingReady != null && !pendingReady.token().equals(incoming.readyToken())) pendingReady = null;
        if (readyFeedback != null && !readyFeedback.current().equals(incoming.readyToken())) readyFeedback = null;
        // Reauthorizes book references on every accepted view, which may wipe or prune cached
        // documents.
        ClientBookReferenceState.authorize(incoming);
        if (ClientLetterInbox.authorizationChanged())
            ClientUiRefresh.request(Minecraft.getInstance(), Set.of(UiDomain.LETTERS));
        if (incoming.surface() != PlayerSurface.ACTIVE_PARTICIPANT) ClientDiagramModels.clear();
        // Shop state only survives while participating in the same match.
        if (incoming.surface() != PlayerSurface.ACTIVE_PARTICIPANT
                || ClientShopState.view() != null
                && !Objects.equals(incoming.matchId(), ClientShopState.view().matchId())) {
            ClientShopState.clear();
        }
        // Losing setup edit capability discards all cached setup snapshot, recovery, delivery,
        // operation and dashboard state.
        if (!incoming.capabilities().editSetup()) {
            ClientSetupSnapshotState.clear();
            ClientSetupRecovery.clear();
            ClientSetupDelivery.clear();
            ClientSetupOperations.clear();
            SetupDashboardModel.clear();
        }
        return true;
    }

    public static String readyContextChange() { return readyContextChange; }

    public static boolean readyPending() { return pendingReady != null; }

    public static RoomReadyResultPayload readyFeedback() { return readyFeedback; }

    public static void setReady(boolean ready) {
        if (view == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // Only a local player listed in the room with maySetReady may send.
        if (player == null || view.players().stream().noneMatch(
                row -> row.playerId().equals(player.getUUID()) && row.maySetReady())) return;
        // While a request is pending, further calls resend the original payload with its ready
        // value and operation id, whatever value is passed now.
        if (pendingReady == null) pendingReady = new SetRoomReadyPayload(view.readyToken(), ready);
        ClientParticipantRequests.sendReady(pendingReady);
    }

    public static void readyUnresolved(UUID operationId) {
        // Only a popup is shown; the request stays pending, so a later setReady sends it again.
        if (pendingReady == null || !pendingReady.operationId().equals(operationId)) return;
        ClientUiState.showPopup(Component.translatable("screen.veiled.room.ready_result.unresolved"), 100L);
    }

    public static void readyResult(RoomReadyResultPayload result) {
        // Results for another epoch or another operation are ignored.
        if (view == null || pendingReady == null
                || !view.roomEpoch().equals(result.current().roomEpoch())
                || !pendingReady.operationId().equals(result.operationId())) return;
        pendingReady = null;
        // Acceptance clears both the readiness reason and the feedback; any other status is kept
        // as feedback and shown in a popup whose translation key ends with the lower-case status
        // name.
        if (result.status() == RoomReadyResultPayload.Status.ACCEPTED) readyContextChange = null;
        readyFeedback = result.status() == RoomReadyResultPayload.Status.ACCEPTED ? null : result;
        if (result.status() != RoomReadyResultPayload.Status.ACCEPTED)
            ClientUiState.showPopup(Component.translatable("screen.veiled.room.ready_result."
                    + result.status().name().toLowerCase(Locale.ROOT)), 100L);
    }

    private static LobbyPresence presence(RoomView room, UUID viewer) {
        // Gives null for a null viewer or for a viewer who is not on the roster.
        if (viewer == null) return null;
        return room.players().stream().filter(player -> player.playerId().equals(viewer))
                .findFirst().map(RoomPlayerView::presence).orElse(null);
    }

    /**
     * Also clears the lobby action state and increments generation.
     */
    public static void clear() { view = null; pendingReady = null; readyFeedback = null; readyContextChange = null;
        ClientLobbyActions.clear(); generation++; }
}
