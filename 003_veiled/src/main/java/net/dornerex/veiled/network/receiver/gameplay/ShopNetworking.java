/*
 * Wires the match shop onto Fabric play networking by registering three client-to-server request
 * payloads and three server-to-client reply payloads, then attaching view, purchase and cancel
 * handlers to participant request routes. Each handler gets the current GameSession from
 * ServerRuntime, checks that the sender belongs to the match named in the payload, and hands the
 * action to the session's player actions. A successful order action sends a typed result with the
 * new balance, publishes shop events, then pushes a fresh shop view. A ShopPurchaseException
 * instead sends a rejection code and refreshes the view if that match is still current, while any
 * other runtime failure goes to VeiledNetworking.sendFailure under a tag for its route.
 */
package net.dornerex.veiled.network.receiver.gameplay;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.items.economy.ShopFailureCode;
import net.dornerex.veiled.game.items.economy.ShopOrder;
import net.dornerex.veiled.game.items.economy.ShopProduct;
import net.dornerex.veiled.game.items.economy.ShopPurchaseException;
import net.dornerex.veiled.game.items.economy.ShopReceipt;
import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.gameplay.shop.CancelShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.PlaceShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.PublicShopOrderStatus;
import net.dornerex.veiled.network.payload.gameplay.shop.RequestShopViewPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopAction;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopNotificationPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopOrderResultPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopResultCode;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopViewPayload;
import net.dornerex.veiled.network.receiver.common.ParticipantRequestRoute;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.dornerex.veiled.server.match.ShopViewPublisher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ShopNetworking {
    /**
     * Passed as the open-request id whenever a shop view is pushed as a refresh after a purchase,
     * cancel or rejection, rather than in answer to a RequestShopViewPayload, which carries its
     * own id.
     */
    private static final UUID NO_OPEN_REQUEST = new UUID(0L, 0L);
    private ShopNetworking() {}
    /**
     * Fabric needs a payload type registered before a packet of that type can be sent or received,
     * so this has to run before the handlers in registerServer see traffic or send replies.
     */
    public static void registerTypes() {
        PayloadTypeRegistry.serverboundPlay().register(RequestShopViewPayload.TYPE, RequestShopViewPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PlaceShopOrderPayload.TYPE, PlaceShopOrderPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CancelShopOrderPayload.TYPE, CancelShopOrderPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShopViewPayload.TYPE, ShopViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShopOrderResultPayload.TYPE, ShopOrderResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShopNotificationPayload.TYPE, ShopNotificationPayload.CODEC);
    }
    public static void registerServer() {
        // Read-only route: after the participant check the view is sent with the client's own
        // openRequestId, and no timed-request check is made here, unlike purchase and cancel.
        ParticipantRequestRoute.SHOP_READ.register((rawPayload, context) -> {
            RequestShopViewPayload payload = (RequestShopViewPayload) rawPayload;
            ServerPlayer player = context.player();
            try {
                GameManager manager = ServerRuntime.get(context.server());
                GameSession session = manager.session();
                requireParticipant(session, payload.matchId(), player.getUUID());
                ((MinecraftMatchHost) session.host()).shopViews().send(session, player, payload.openRequestId());
            } catch (RuntimeException failure) {
                // Any runtime failure, including the IllegalStateException from requireParticipant
                // when no match or a different match is active, is reported under the
                // request_shop_view tag instead of escaping the handler.
                VeiledNetworking.sendFailure(player, "request_shop_view", failure);
            }
        });
        ParticipantRequestRoute.SHOP_PURCHASE.register((rawPayload, context) -> {
            PlaceShopOrderPayload payload = (PlaceShopOrderPayload) rawPayload;
            ServerPlayer player = context.player();
            try {
                GameManager manager = ServerRuntime.get(context.server());
                GameSession session = manager.session();
                requireParticipant(session, payload.matchId(), player.getUUID());
                // Checked before the order is placed, so a request id that ItemRequestIds.timed
                // refuses comes back as SHOP_UNAVAILABLE through the rejection path below.
                requireTimedRequest(payload.requestId());
                // Eligibility is worked out here and passed in, not thrown on, so placeShopOrder
                // decides how an ineligible purchase is refused; it needs both physical shop
                // access and a phase other than STARTING or GAME_END.
                boolean eligibleToBuy = MatchPhysicalAccess.canShop(manager, session, player) && activeShop(session);
                ShopReceipt receipt = session.playerActions().placeShopOrder(player.getUUID(), payload.requestId(), payload.productId(), payload.expectedPrice(), eligibleToBuy);
                // Only CANCELLED and REFUNDED receipts are reported as such; because of the
                // default branch, every other receipt status, including any added later, is
                // reported as ACCEPTED.
                ShopResultCode outcome = switch (receipt.status()) {
                    case CANCELLED -> ShopResultCode.CANCELLED;
                    case REFUNDED -> ShopResultCode.REFUNDED;
                    default -> ShopResultCode.ACCEPTED;
                };
                sendResult(player, session, payload.requestId(), ShopAction.PURCHASE, outcome, receipt.orderId());
                session.host().publishShopEvents(session);
                ((MinecraftMatchHost) session.host()).shopViews().send(session, player, NO_OPEN_REQUEST);
            } catch (ShopPurchaseException rejection) {
                // Caught ahead of the generic RuntimeException handler, so a shop refusal reaches
                // the client as a typed result code with no order id instead of a generic failure.
                sendRejection(player, context.server(), payload.matchId(), payload.requestId(), ShopAction.PURCHASE, rejection.code());
                // The view is refreshed after a rejection as well, so the player gets the server's
                // current shop state even when nothing changed.
                refreshAfterRejection(player, context.server(), payload.matchId());
            } catch (RuntimeException failure) {
                VeiledNetworking.sendFailure(player, "place_shop_order", failure);
            }
        });
        ParticipantRequestRoute.SHOP_CANCEL.register((rawPayload, context) -> {
            CancelShopOrderPayload payload = (CancelShopOrderPayload) rawPayload;
            ServerPlayer player = context.player();
            try {
                GameSession session = ServerRuntime.get(context.server()).session();
                requireParticipant(session, payload.matchId(), player.getUUID());
                requireTimedRequest(payload.requestId());
                // Unlike purchase, cancelling checks only physical shop access and has no
                // match-phase condition; ServerRuntime is looked up a second time for that check.
                ShopReceipt receipt = session.playerActions().cancelShopOrder(player.getUUID(), payload.orderId(), payload.requestId(), MatchPhysicalAccess.canShop(ServerRuntime.get(context.server()), session, player));
                // A successful cancel is always reported as CANCELLED, whatever the receipt's
                // status, together with the receipt's order id.
                sendResult(player, session, payload.requestId(), ShopAction.CANCEL, ShopResultCode.CANCELLED, receipt.orderId());
                session.host().publishShopEvents(session);
                ((MinecraftMatchHost) session.host()).shopViews().send(session, player, NO_OPEN_REQUEST);
            } catch (ShopPurchaseException rejection) {
                sendRejection(player, context.server(), payload.matchId(), payload.requestId(), ShopAction.CANCEL, rejection.code());
                refreshAfterRejection(player, context.server(), payload.matchId());
            } catch (RuntimeException failure) {
                VeiledNetworking.sendFailure(player, "cancel_shop_order", failure);
            }
        });
    }
    /**
     * Throws ShopPurchaseException rather than IllegalStateException, so a failed check takes the
     * rejection path and the client gets SHOP_UNAVAILABLE plus a refreshed view.
     */
    private static void requireTimedRequest(UUID requestId) {
        if (!ItemRequestIds.timed(requestId)) throw new ShopPurchaseException(ShopFailureCode.SHOP_UNAVAILABLE);
    }
    /**
     * Throws IllegalStateException when there is no session or its match id differs from the
     * payload's, for example a request naming a match that is no longer the current one; only
     * after that does the session check membership.
     */
    private static void requireParticipant(GameSession session, UUID matchId, UUID playerId) {
        if (session == null || !session.matchId().value().equals(matchId)) throw new IllegalStateException("Match is not active");
        session.requireParticipant(playerId);
    }
    /**
     * True in every phase except STARTING and GAME_END; during STARTING, for example, a purchase
     * is passed to placeShopOrder as ineligible even when MatchPhysicalAccess.canShop is true.
     */
    private static boolean activeShop(GameSession session) {
        return session.phase() != MatchPhase.STARTING && session.phase() != MatchPhase.GAME_END;
    }
    /**
     * Builds one player's view content: offers for the session's current round, each paired with
     * the definition id of the product it names, that player's pending orders in public form, the
     * player's balance and the round; the leading flag is always true here.
     */
    public static ShopViewPublisher.Content project(GameSession session, UUID playerId) {
        List<ShopViewPayload.Offer> offers = session.shop().offers(playerId, session.round()).stream().map(offer -> {
            ShopProduct product = session.shop().product(offer.productId());
            return new ShopViewPayload.Offer(offer.productId(), product.definitionId(), offer.kind(), offer.displayedPrice());
        }).toList();
        List<ShopViewPayload.Order> orders = session.shop().pendingOrders(playerId).stream().map(ShopNetworking::publicOrder).toList();
        return new ShopViewPublisher.Content(true, session.shop().balance(playerId), session.round(), offers, orders);
    }
    private static ShopViewPayload.Order publicOrder(ShopOrder order) {
        // The switch has no default, so any new order status must be mapped here before this
        // compiles; READY_FOR_FULFILLMENT and PREPARED both reach the client as PREPARING.
        PublicShopOrderStatus publicStatus = switch (order.status()) {
            case CANCELLED -> PublicShopOrderStatus.CANCELLED;
            case REFUNDED -> PublicShopOrderStatus.REFUNDED;
            case PENDING -> PublicShopOrderStatus.PENDING;
            case READY_FOR_FULFILLMENT, PREPARED -> PublicShopOrderStatus.PREPARING;
            case DELIVERED -> PublicShopOrderStatus.DELIVERED;
        };
        // placedDay is shifted by one for the client, so an order placed on day 0 is sent as day
        // 1.
        return new ShopViewPayload.Order(order.id(), order.productId(), order.definitionId(), order.price(), order.placedDay() + 1, publicStatus, order.cancellable());
    }
    private static void sendResult(ServerPlayer player, GameSession session, UUID requestId, ShopAction action, ShopResultCode code, UUID orderId) {
        // The balance is read after the action has run, so the reply carries the player's updated
        // balance.
        ServerPlayNetworking.send(player, new ShopOrderResultPayload(session.matchId().value(), requestId, action, code, orderId, session.shop().balance(player.getUUID())));
    }
    private static void sendRejection(ServerPlayer player, MinecraftServer server, UUID matchId, UUID requestId, ShopAction action, ShopFailureCode failure) {
        // Maps by constant name, so every ShopFailureCode needs a ShopResultCode of the same name,
        // or valueOf throws IllegalArgumentException; SHOP_UNAVAILABLE, for instance, becomes
        // ShopResultCode.SHOP_UNAVAILABLE.
        ShopResultCode code = ShopResultCode.valueOf(failure.name());
        GameSession session = ServerRuntime.get(server).session();
        // The session is fetched again because the handler's session variable is out of scope in
        // the catch block; if no session matches the payload's match id, a balance of 0 is sent.
        int balance = session != null && session.matchId().value().equals(matchId) ? session.shop().balance(player.getUUID()) : 0;
        ServerPlayNetworking.send(player, new ShopOrderResultPayload(matchId, requestId, action, code, null, balance));
    }
    private static void refreshAfterRejection(ServerPlayer player, MinecraftServer server, UUID matchId) {
        GameSession session = ServerRuntime.get(server).session();
        // Skips the refresh when there is no session or it belongs to another match, since the
        // view is built from a live session.
        if (session != null && session.matchId().value().equals(matchId)) ((MinecraftMatchHost) session.host()).shopViews().send(session, player, NO_OPEN_REQUEST);
    }
}
