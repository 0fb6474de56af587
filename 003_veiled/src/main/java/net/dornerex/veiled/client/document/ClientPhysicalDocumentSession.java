package net.dornerex.veiled.client.document;

import java.time.Duration;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.payload.documents.PhysicalDocumentReadResultPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// Tracks the single short client-side wait after a physical-document open request.
public final class ClientPhysicalDocumentSession {

    /// Ten seconds bounds how long an unanswered request is kept.
    private static final long REPLY_TIMEOUT_NANOS = Duration.ofSeconds(10).toNanos();

    /// Holds the origin until its item, room, and match context are reconciled.
    private static Pending pending;

    /// A pending open stores enough identity to reject stale replies and screens.
    private record Pending(ClientRoomSession.Token connection, UUID match, UUID request,
                           UUID item, Screen origin, long opened) {}

    /**
     * Static holder only; all state lives in the single static pending field.
     */
    private ClientPhysicalDocumentSession() {
    }

    /// Clears transient requests when their origin, connection, or match disappears.
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The stale check runs before the timeout check, so a request whose origin, connection
            // or match is gone is dropped silently instead of showing the unavailable notice.
            if (pending != null && !current(client)) {
                clear();
            }
            // Elapsed time is taken as a difference of nanoTime values, which stays correct even
            // if the counter wraps.
            if (pending != null && System.nanoTime() - pending.opened() >= REPLY_TIMEOUT_NANOS) {
                rejected();
            }
            // An open document screen closes itself once its connection or match stops being
            // current, whether or not a request is pending.
            if (client.gui.screen() instanceof PhysicalDocumentScreen screen && !screen.current()) {
                screen.onClose();
            }
        });
    }

    /// Accepts one request only for an active, nonterminal participant match.
    public static boolean opening(UUID request, UUID item, Screen origin) {
        PlayerGameView view = ClientGameState.view();
        // A refused request leaves any earlier pending request in place. An accepted one replaces
        // it, so only the latest request id can match a reply.
        if (view == null || item == null || !active(view.matchId())) {
            return false;
        }
        pending = new Pending(ClientRoomSession.token(), view.matchId(), request, item, origin,
                System.nanoTime());
        return true;
    }

    /// Discards a pending request opened from the given origin screen.
    public static void cancelOpening(Screen origin) {
        // Identity comparison: only the exact screen that opened the request can cancel it.
        if (pending != null && pending.origin() == origin) {
            clear();
        }
    }

    /// Releases the pending request and origin reference.
    public static void clear() {
        pending = null;
    }

    /// Verifies that the current view can still reference physical-document ownership.
    static boolean active(UUID match) {
        PlayerGameView view = ClientGameState.view();
        RoomView room = ClientRoomState.view();
        // && binds tighter than ||. With no room view only the game-view checks apply; otherwise
        // the player must be an active participant of this same match.
        return view != null && view.matchId().equals(match) && view.result() == null
                && view.phase() != MatchPhase.GAME_END && !ClientAudienceState.observing()
                && (room == null || room.surface() == PlayerSurface.ACTIVE_PARTICIPANT
                && match.equals(room.matchId()));
    }

    /// Keeps the pending reply, connection, current origin, and match coherent.
    private static boolean current(Minecraft client) {
        return pending.connection().equals(ClientRoomSession.token())
                && client.gui.screen() == pending.origin() && active(pending.match());
    }

    /// Converts an authorized reply into one transient document read view.
    public static void receive(Minecraft client, PhysicalDocumentReadResultPayload payload) {
        // Replies for another request id, or arriving after the origin changed, are ignored
        // without any notice.
        if (pending == null || !pending.request().equals(payload.requestId()) || !current(client)) {
            return;
        }
        // A reply arriving after the deadline is treated as a rejection even if the tick has not
        // expired it yet.
        if (System.nanoTime() - pending.opened() >= REPLY_TIMEOUT_NANOS
                || payload.result() instanceof PhysicalDocumentReadResultPayload.Rejection) {
            rejected();
            return;
        }
        // Any result that is not a Rejection is cast to Success; another result type would throw
        // ClassCastException.
        var success = (PhysicalDocumentReadResultPayload.Success) payload.result();
        if (!pending.match().equals(success.matchId())
                || !pending.item().equals(success.document().itemId())) {
            // On a mismatch the request stays pending, so the timeout later shows the unavailable
            // notice.
            return;
        }
        // Read before clear(), which drops the pending record.
        var connection = pending.connection();
        clear();
        client.gui.setScreen(new PhysicalDocumentScreen(connection, success));
    }

    /// Releases a stale request before showing only the shared unavailable notice.
    private static void rejected() {
        clear();
        ClientUiState.showInteractionFeedback(
                Component.translatable("document.veiled.read.unavailable"), 100);
    }
}
