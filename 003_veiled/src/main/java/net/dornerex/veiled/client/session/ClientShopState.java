/*
 * Holds the client's single copy of the shop view for the current match, the purchase and
 * cancellation requests still awaiting an answer, and a loop that asks the server for the shop
 * view whenever none is held. tick drives that loop: for an active participant of the game's match
 * with no view, it sends a SHOP_READ request, waits 100 ticks for an answer and resends, stopping
 * after three attempts until retryRecovery resets the count. update accepts server views, dropping
 * older revisions of the same match and clearing everything when the match changes. Any accepted
 * view ends recovery, and pending requests leave their maps only through completeRequest or clear.
 */
package net.dornerex.veiled.client.session;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.screen.ShopScreen;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.CancelShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.PlaceShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.RequestShopViewPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopViewPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public final class ClientShopState {
    /**
     * Null until the first view is accepted and again after clear; both tick and recoveryFailed
     * treat null as a view that still has to be fetched.
     */
    private static ShopViewPayload view;
    /**
     * Keyed by request id rather than product, so two purchases of one product are both kept, and
     * a lookup by product returns whichever the HashMap yields first.
     */
    private static final Map<UUID, PlaceShopOrderPayload> purchases = new HashMap<>();
    private static final Map<UUID, CancelShopOrderPayload> cancellations = new HashMap<>();
    /**
     * -1 means no revision is held; it is only compared while a view for the same match is
     * present.
     */
    private static long revision = -1L;
    /**
     * Id of the outstanding SHOP_READ request; null means no read is waiting.
     */
    private static UUID recoveryRequest;
    private static int recoveryTicks;
    private static int recoveryAttempts;

    /**
     * Becomes true once the third request has timed out with no view: tick nulls recoveryRequest
     * at that timeout and then refuses to send a fourth.
     */
    public static boolean recoveryFailed() {
        return recoveryAttempts >= 3 && recoveryRequest == null && view == null;
    }

    /**
     * Resets only when no read is in flight, so a retry never overlaps a waiting request; the next
     * tick then sends a fresh one.
     */
    public static void retryRecovery() {
        if (recoveryRequest == null) {
            recoveryAttempts = 0;
        }
    }

    public static void tick(Minecraft client) {
        ClientPacketListener connection = client.getConnection();
        // Nothing is fetched without a world, a connection, or a room session token that owns this
        // connection.
        if (client.level == null || connection == null || !ClientRoomSession.owns(ClientRoomSession.token(), connection.getConnection())) {
            return;
        }
        PlayerGameView game = ClientGameState.view();
        RoomView room = ClientRoomState.view();
        // A room view for a different match or a non-participant surface blocks the fetch, while a
        // missing room view does not.
        if (game == null || ClientAudienceState.observing()
                || room != null && (room.surface() != PlayerSurface.ACTIVE_PARTICIPANT || !Objects.equals(room.matchId(), game.matchId()))) {
            return;
        }
        if (view != null || recoveryFailed()) {
            return;
        }
        // Counts ticks while waiting: after a send resets the counter to 0, the next 99 calls
        // return here and the 100th reaches 100 and falls through to resend.
        if (recoveryRequest != null && ++recoveryTicks < 100) {
            return;
        }
        // The timed-out request is forgotten before the attempt check, which is what lets
        // recoveryFailed report true after the third timeout.
        recoveryRequest = null;
        if (recoveryAttempts >= 3) {
            return;
        }
        recoveryRequest = UUID.randomUUID();
        recoveryTicks = 0;
        recoveryAttempts++;
        ClientParticipantRequests.send(RequestDeferredPayload.Family.SHOP_READ, game.matchId(), recoveryRequest,
                new RequestShopViewPayload(game.matchId(), recoveryRequest));
        ClientUiOpening.requestSent("shop");
    }

    private ClientShopState() {
    }

    public static ShopViewPayload view() {
        return view;
    }

    /**
     * Returns null when nothing is pending for this product; a null productId throws here.
     */
    public static PlaceShopOrderPayload pendingPurchase(String productId) {
        return purchases.values().stream().filter(payload -> productId.equals(payload.productId())).findFirst().orElse(null);
    }

    private static CancelShopOrderPayload pendingCancellation(UUID orderId) {
        return cancellations.values().stream().filter(payload -> orderId.equals(payload.orderId())).findFirst().orElse(null);
    }

    public static boolean pending(String productId) {
        return pendingPurchase(productId) != null;
    }

    public static boolean cancellationPending(UUID orderId) {
        return pendingCancellation(orderId) != null;
    }

    /**
     * True only while a purchase for the product is held and the participant request tracker still
     * reports its request unresolved.
     */
    public static boolean purchaseUnresolved(String productId) {
        PlaceShopOrderPayload payload = pendingPurchase(productId);
        return payload != null && ClientParticipantRequests.unresolved(RequestDeferredPayload.Family.SHOP_PURCHASE,
                payload.matchId(), payload.requestId());
    }

    public static boolean cancellationUnresolved(UUID orderId) {
        CancelShopOrderPayload payload = pendingCancellation(orderId);
        return payload != null && ClientParticipantRequests.unresolved(RequestDeferredPayload.Family.SHOP_CANCEL,
                payload.matchId(), payload.requestId());
    }

    /**
     * False when no purchase is pending for the product; otherwise the tracker's own answer to the
     * retry.
     */
    public static boolean retryPurchase(String productId) {
        PlaceShopOrderPayload payload = pendingPurchase(productId);
        return payload != null && ClientParticipantRequests.retryUnresolved(RequestDeferredPayload.Family.SHOP_PURCHASE,
                payload.matchId(), payload.requestId());
    }

    public static boolean retryCancellation(UUID orderId) {
        CancelShopOrderPayload payload = pendingCancellation(orderId);
        return payload != null && ClientParticipantRequests.retryUnresolved(RequestDeferredPayload.Family.SHOP_CANCEL,
                payload.matchId(), payload.requestId());
    }

    /**
     * Shows the unresolved message with a duration of 100 and refreshes an open ShopScreen so it
     * reflects the current request state.
     */
    public static void unresolved() {
        Minecraft client = Minecraft.getInstance();
        ClientUiState.showPopup(Component.translatable("screen.veiled.shop.result.unresolved"), 100L);
        if (client.gui.screen() instanceof ShopScreen shop) {
            shop.refresh();
        }
    }

    public static void beginPurchase(PlaceShopOrderPayload request) {
        purchases.put(request.requestId(), request);
    }

    public static void beginCancellation(CancelShopOrderPayload request) {
        cancellations.put(request.requestId(), request);
    }

    /**
     * One id is removed from both maps, whichever holds it; an unknown id changes nothing.
     */
    public static void completeRequest(UUID requestId) {
        purchases.remove(requestId);
        cancellations.remove(requestId);
    }

    /**
     * Returns whether the visible shop content changed. A view for another match first clears all
     * state, so it is accepted whatever its revision; an equal revision is accepted too, since
     * only a strictly lower one is rejected.
     */
    public static boolean update(ShopViewPayload next) {
        if (view != null && !view.matchId().equals(next.matchId())) {
            clear();
        }
        if (view != null && view.matchId().equals(next.matchId()) && next.revision() < revision) {
            return false;
        }
        // The revision is not part of this check, so a view that only bumps the revision is stored
        // but reported as unchanged.
        boolean changed = view == null || view.available() != next.available() || view.coins() != next.coins()
                || view.day() != next.day() || !view.offers().equals(next.offers())
                || !view.pendingOrders().equals(next.pendingOrders());
        view = next;
        revision = next.revision();
        // Any accepted view ends recovery and restores all three attempts for a later loss of the
        // view.
        recoveryRequest = null;
        recoveryAttempts = 0;
        return changed;
    }

    /**
     * Also drops every pending purchase and cancellation, not only the view.
     */
    public static void clear() {
        view = null;
        revision = -1L;
        purchases.clear();
        cancellations.clear();
        recoveryRequest = null;
        recoveryAttempts = 0;
        recoveryTicks = 0;
    }
}
