/*
 * Binds each request packet type to a traffic class, a deferral family, and two extractors that
 * pull a context key and an operation id out of a payload. Most constants are built through match
 * or menu, which wrap a match id or a menu key into the matching context, while READY and
 * INVENTORY_OUTCOME build their context directly. register installs a global server receiver that
 * asks the participant network runtime for admission, runs the handler only when admitted, and
 * otherwise may send a RequestDeferredPayload with a retry delay. registerReplayable and
 * registerInventoryOutcome skip that admission step and pass payloads straight to the runtime's
 * inventory methods.
 */
package net.dornerex.veiled.network.receiver.common;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.documents.EditDocumentPayload;
import net.dornerex.veiled.network.payload.documents.RequestDocumentPayload;
import net.dornerex.veiled.network.payload.documents.TearOutPagePayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.CancelShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.PlaceShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.RequestShopViewPayload;
import net.dornerex.veiled.network.payload.inventory.BeginItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.CancelInventoryOpeningPayload;
import net.dornerex.veiled.network.payload.inventory.CancelItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.ChangeItemPopupPagePayload;
import net.dornerex.veiled.network.payload.inventory.CloseItemPopupPayload;
import net.dornerex.veiled.network.payload.inventory.FinishItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.InteractGroundItemPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryMenuKey;
import net.dornerex.veiled.network.payload.inventory.InventoryOutcomePayload;
import net.dornerex.veiled.network.payload.inventory.PopupActionPayload;
import net.dornerex.veiled.network.payload.inventory.RequestVeiledInventoryPayload;
import net.dornerex.veiled.network.payload.inventory.SetActiveItemPopupPayload;
import net.dornerex.veiled.network.payload.photography.CameraCapturePayload;
import net.dornerex.veiled.network.payload.photography.CancelCameraCaptureRequestPayload;
import net.dornerex.veiled.network.payload.photography.CancelCameraExposurePayload;
import net.dornerex.veiled.network.payload.photography.PhotographStatusRequestPayload;
import net.dornerex.veiled.network.payload.photography.UploadPhotographPayload;
import net.dornerex.veiled.network.payload.setup.room.SetRoomReadyPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.network.AdmissionDecision;
import net.dornerex.veiled.server.connection.network.InventoryReplayableHandler;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime.Traffic;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Within register, contextKey and operationId are applied only when a deferral reply is actually
 * sent; an admitted request, a decision that is not Deferred, or a refused feedback never calls
 * them.
 */
public record ParticipantRequestRoute<P extends CustomPacketPayload>(
        CustomPacketPayload.Type<P> type,
        Traffic traffic,
        RequestDeferredPayload.Family family,
        Function<P, RequestDeferredPayload.Context> contextKey,
        Function<P, UUID> operationId) {
    /**
     * The traffic value is what tryAdmit receives, so moving a route to another class changes how
     * its packets are admitted but not the family named in its deferral reply.
     */
    public static final ParticipantRequestRoute<RequestDocumentPayload> DOCUMENT_READ = match(
            RequestDocumentPayload.TYPE,
            Traffic.READ,
            RequestDeferredPayload.Family.DOCUMENT_READ,
            RequestDocumentPayload::matchId,
            RequestDocumentPayload::requestId);
    public static final ParticipantRequestRoute<EditDocumentPayload> DOCUMENT_EDIT = match(
            EditDocumentPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.DOCUMENT_EDIT,
            EditDocumentPayload::matchId,
            EditDocumentPayload::requestId);
    public static final ParticipantRequestRoute<TearOutPagePayload> DOCUMENT_TEAR = match(
            TearOutPagePayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.DOCUMENT_TEAR,
            TearOutPagePayload::matchId,
            TearOutPagePayload::requestId);
    public static final ParticipantRequestRoute<RequestShopViewPayload> SHOP_READ = match(
            RequestShopViewPayload.TYPE,
            Traffic.READ,
            RequestDeferredPayload.Family.SHOP_READ,
            RequestShopViewPayload::matchId,
            RequestShopViewPayload::openRequestId);
    public static final ParticipantRequestRoute<PlaceShopOrderPayload> SHOP_PURCHASE = match(
            PlaceShopOrderPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.SHOP_PURCHASE,
            PlaceShopOrderPayload::matchId,
            PlaceShopOrderPayload::requestId);
    public static final ParticipantRequestRoute<CancelShopOrderPayload> SHOP_CANCEL = match(
            CancelShopOrderPayload.TYPE,
            Traffic.CONTROL,
            RequestDeferredPayload.Family.SHOP_CANCEL,
            CancelShopOrderPayload::matchId,
            CancelShopOrderPayload::requestId);
    /**
     * READY has no match id, so it uses the constructor directly: its context is the waiting-room
     * token and its id is the payload's operation id.
     */
    public static final ParticipantRequestRoute<SetRoomReadyPayload> READY = new ParticipantRequestRoute<>(
            SetRoomReadyPayload.TYPE,
            Traffic.READY,
            RequestDeferredPayload.Family.READY,
            payload -> new RequestDeferredPayload.Context.WaitingRoom(payload.token()),
            SetRoomReadyPayload::operationId);
    public static final ParticipantRequestRoute<CameraCapturePayload> CAMERA_CAPTURE = match(
            CameraCapturePayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.CAMERA_CAPTURE,
            CameraCapturePayload::matchId,
            CameraCapturePayload::requestId);
    /**
     * Photo upload, status and exposure-cancel routes take the exposure id as their operation id,
     * so a deferral reply points at the exposure rather than a separate request id.
     */
    public static final ParticipantRequestRoute<UploadPhotographPayload> PHOTO_UPLOAD = match(
            UploadPhotographPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.PHOTO_UPLOAD,
            UploadPhotographPayload::matchId,
            UploadPhotographPayload::exposureId);
    public static final ParticipantRequestRoute<PhotographStatusRequestPayload> PHOTO_STATUS = match(
            PhotographStatusRequestPayload.TYPE,
            Traffic.CONTROL,
            RequestDeferredPayload.Family.PHOTO_STATUS,
            PhotographStatusRequestPayload::matchId,
            PhotographStatusRequestPayload::exposureId);
    public static final ParticipantRequestRoute<CancelCameraExposurePayload> EXPOSURE_CANCEL = match(
            CancelCameraExposurePayload.TYPE,
            Traffic.CONTROL,
            RequestDeferredPayload.Family.EXPOSURE_CANCEL,
            CancelCameraExposurePayload::matchId,
            CancelCameraExposurePayload::exposureId);
    public static final ParticipantRequestRoute<CancelCameraCaptureRequestPayload> CAPTURE_CANCEL = match(
            CancelCameraCaptureRequestPayload.TYPE,
            Traffic.CONTROL,
            RequestDeferredPayload.Family.CAPTURE_CANCEL,
            CancelCameraCaptureRequestPayload::matchId,
            CancelCameraCaptureRequestPayload::requestId);
    public static final ParticipantRequestRoute<RequestVeiledInventoryPayload> INVENTORY_OPEN = match(
            RequestVeiledInventoryPayload.TYPE,
            Traffic.READ,
            RequestDeferredPayload.Family.INVENTORY_OPEN,
            RequestVeiledInventoryPayload::matchId,
            RequestVeiledInventoryPayload::requestId);
    /**
     * Menu-scoped routes go through menu, so their deferral context is the payload's
     * InventoryMenuKey wrapped in Context.Menu rather than a match id.
     */
    public static final ParticipantRequestRoute<CancelInventoryOpeningPayload> INVENTORY_CANCEL = menu(
            CancelInventoryOpeningPayload.TYPE,
            Traffic.CONTROL,
            RequestDeferredPayload.Family.INVENTORY_CANCEL,
            CancelInventoryOpeningPayload::menu,
            CancelInventoryOpeningPayload::operationId);
    public static final ParticipantRequestRoute<SetActiveItemPopupPayload> POPUP_OPEN = menu(
            SetActiveItemPopupPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.POPUP_OPEN,
            SetActiveItemPopupPayload::menu,
            SetActiveItemPopupPayload::operationId);
    public static final ParticipantRequestRoute<ChangeItemPopupPagePayload> POPUP_PAGE = menu(
            ChangeItemPopupPagePayload.TYPE,
            Traffic.READ,
            RequestDeferredPayload.Family.POPUP_PAGE,
            ChangeItemPopupPagePayload::menu,
            ChangeItemPopupPagePayload::operationId);
    public static final ParticipantRequestRoute<CloseItemPopupPayload> POPUP_CLOSE = menu(
            CloseItemPopupPayload.TYPE,
            Traffic.CONTROL,
            RequestDeferredPayload.Family.POPUP_CLOSE,
            CloseItemPopupPayload::menu,
            CloseItemPopupPayload::operationId);
    public static final ParticipantRequestRoute<PopupActionPayload> POPUP_ACTION = menu(
            PopupActionPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.POPUP_ACTION,
            PopupActionPayload::menu,
            PopupActionPayload::requestId);
    public static final ParticipantRequestRoute<InteractGroundItemPayload> GROUND_INTERACTION = match(
            InteractGroundItemPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.GROUND_INTERACTION,
            InteractGroundItemPayload::matchId,
            InteractGroundItemPayload::operationId);
    public static final ParticipantRequestRoute<BeginItemThrowPayload> THROW_BEGIN = match(
            BeginItemThrowPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.THROW_BEGIN,
            BeginItemThrowPayload::matchId,
            BeginItemThrowPayload::operationId);
    public static final ParticipantRequestRoute<FinishItemThrowPayload> THROW_FINISH = match(
            FinishItemThrowPayload.TYPE,
            Traffic.PRIVATE,
            RequestDeferredPayload.Family.THROW_FINISH,
            FinishItemThrowPayload::matchId,
            FinishItemThrowPayload::operationId);
    public static final ParticipantRequestRoute<CancelItemThrowPayload> THROW_CANCEL = match(
            CancelItemThrowPayload.TYPE,
            Traffic.CONTROL,
            RequestDeferredPayload.Family.THROW_CANCEL,
            CancelItemThrowPayload::matchId,
            CancelItemThrowPayload::operationId);
    /**
     * The payload supplies its own context here. This is also the only route with a dedicated
     * registration method, registerInventoryOutcome.
     */
    public static final ParticipantRequestRoute<InventoryOutcomePayload> INVENTORY_OUTCOME =
            new ParticipantRequestRoute<>(
                    InventoryOutcomePayload.TYPE,
                    Traffic.CONTROL,
                    RequestDeferredPayload.Family.INVENTORY_OUTCOME,
                    InventoryOutcomePayload::context,
                    InventoryOutcomePayload::operationId);
    /**
     * Holds all 23 constants above in declaration order; List.of makes the list unmodifiable and
     * rejects nulls, so each constant must be declared before this field, or it would still be
     * null during static initialization and fail here.
     */
    public static final List<ParticipantRequestRoute<?>> ROUTES = List.of(
            DOCUMENT_READ,
            DOCUMENT_EDIT,
            DOCUMENT_TEAR,
            SHOP_READ,
            SHOP_PURCHASE,
            SHOP_CANCEL,
            READY,
            CAMERA_CAPTURE,
            PHOTO_UPLOAD,
            PHOTO_STATUS,
            EXPOSURE_CANCEL,
            CAPTURE_CANCEL,
            INVENTORY_OPEN,
            INVENTORY_CANCEL,
            POPUP_OPEN,
            POPUP_PAGE,
            POPUP_CLOSE,
            POPUP_ACTION,
            GROUND_INTERACTION,
            THROW_BEGIN,
            THROW_FINISH,
            THROW_CANCEL,
            INVENTORY_OUTCOME);

    /**
     * Wraps the match-id extractor so each payload's context becomes Context.Match, and stores the
     * id extractor unchanged; for DOCUMENT_READ a payload yields Context.Match(matchId()) and
     * requestId().
     */
    private static <P extends CustomPacketPayload> ParticipantRequestRoute<P> match(
            CustomPacketPayload.Type<P> type,
            Traffic traffic,
            RequestDeferredPayload.Family family,
            Function<P, UUID> match,
            Function<P, UUID> id
    ) {
        return new ParticipantRequestRoute<>(
                type,
                traffic,
                family,
                payload -> new RequestDeferredPayload.Context.Match(match.apply(payload)),
                id);
    }

    /**
     * Same shape as match, but wraps the payload's InventoryMenuKey in Context.Menu.
     */
    private static <P extends CustomPacketPayload> ParticipantRequestRoute<P> menu(
            CustomPacketPayload.Type<P> type,
            Traffic traffic,
            RequestDeferredPayload.Family family,
            Function<P, InventoryMenuKey> menu,
            Function<P, UUID> id
    ) {
        return new ParticipantRequestRoute<>(
                type,
                traffic,
                family,
                payload -> new RequestDeferredPayload.Context.Menu(menu.apply(payload)),
                id);
    }

    /**
     * Unlike register, there is no admission check or deferral reply here; every payload goes with
     * this route and the handler to submitInventory.
     */
    public void registerReplayable(InventoryReplayableHandler<P> handler) {
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
            // The runtime is looked up per packet from the server in the receive context, not
            // captured when the receiver is registered.
            ParticipantNetworkRuntime network = ServerRuntime.get(context.server()).participantNetwork();
            network.submitInventory(this, payload, context, handler);
        });
    }

    /**
     * Sends outcome payloads with the server and player to queryInventory, bypassing admission and
     * deferral replies entirely.
     */
    public static void registerInventoryOutcome() {
        ServerPlayNetworking.registerGlobalReceiver(INVENTORY_OUTCOME.type(), (payload, context) ->
                ServerRuntime.get(context.server()).participantNetwork()
                        .queryInventory(context.server(), context.player(), payload));
    }

    public void register(ServerPlayNetworking.PlayPayloadHandler<P> handler) {
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
            ParticipantNetworkRuntime network = ServerRuntime.get(context.server()).participantNetwork();
            // The route's traffic class is the only route data admission sees; the result decides
            // between running the handler, sending a deferral reply, or doing nothing.
            AdmissionDecision decision = network.tryAdmit(context.server(), context.player(), traffic);
            if (decision instanceof AdmissionDecision.Admitted) {
                handler.receive(payload, context);
                return;
            }
            // Any decision that is neither Admitted nor Deferred drops the packet with no reply to
            // the client.
            if (!(decision instanceof AdmissionDecision.Deferred deferred)) return;
            // Feedback is gated separately, so a deferred request can still end with no reply when
            // admitFeedback refuses.
            if (!network.admitFeedback(context.server(), context.player())) return;
            // For example, a deferred DOCUMENT_EDIT reply carries Family.DOCUMENT_EDIT,
            // Context.Match of the payload's match id, its request id, and the runtime's
            // retryAfterTicks.
            ServerPlayNetworking.send(context.player(), new RequestDeferredPayload(
                    family, contextKey.apply(payload), operationId.apply(payload), deferred.retryAfterTicks()));
        });
    }
}
