/*
 * Connects the inventory, item popup, ground item and item throw requests to Fabric play
 * networking. registerTypes declares eleven client-to-server and five server-to-client payload
 * types. registerServer binds ten participant request routes to handlers built by
 * InventoryOperationController, each through registerReplayable, and adds the inventory outcome
 * route, which ParticipantRequestRoute sets up itself. The request handling lives in those
 * handlers; this class only does the wiring.
 */
package net.dornerex.veiled.network.receiver.inventory;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.dornerex.veiled.network.payload.inventory.BeginItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.CameraAttachmentInfoPayload;
import net.dornerex.veiled.network.payload.inventory.CancelInventoryOpeningPayload;
import net.dornerex.veiled.network.payload.inventory.CancelItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.ChangeItemPopupPagePayload;
import net.dornerex.veiled.network.payload.inventory.CloseItemPopupPayload;
import net.dornerex.veiled.network.payload.inventory.FinishItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.HandStatePayload;
import net.dornerex.veiled.network.payload.inventory.InteractGroundItemPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryOutcomePayload;
import net.dornerex.veiled.network.payload.inventory.ItemPopupFeedbackPayload;
import net.dornerex.veiled.network.payload.inventory.PopupActionPayload;
import net.dornerex.veiled.network.payload.inventory.PopupStatePayload;
import net.dornerex.veiled.network.payload.inventory.RequestVeiledInventoryPayload;
import net.dornerex.veiled.network.payload.inventory.SetActiveItemPopupPayload;
import net.dornerex.veiled.network.receiver.common.ParticipantRequestRoute;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class InventoryNetworking {
    private InventoryNetworking() {}
    public static void registerTypes() {
        // The registry is fetched once and reused; Fabric needs each type registered before a
        // packet of it is sent or received, so this has to run before any of these payloads are
        // used.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> serverbound = PayloadTypeRegistry.serverboundPlay();
        serverbound.register(BeginItemThrowPayload.TYPE, BeginItemThrowPayload.CODEC);
        serverbound.register(FinishItemThrowPayload.TYPE, FinishItemThrowPayload.CODEC);
        serverbound.register(CancelItemThrowPayload.TYPE, CancelItemThrowPayload.CODEC);
        serverbound.register(InteractGroundItemPayload.TYPE, InteractGroundItemPayload.CODEC);
        serverbound.register(RequestVeiledInventoryPayload.TYPE, RequestVeiledInventoryPayload.CODEC);
        serverbound.register(CancelInventoryOpeningPayload.TYPE, CancelInventoryOpeningPayload.CODEC);
        serverbound.register(SetActiveItemPopupPayload.TYPE, SetActiveItemPopupPayload.CODEC);
        serverbound.register(CloseItemPopupPayload.TYPE, CloseItemPopupPayload.CODEC);
        serverbound.register(ChangeItemPopupPagePayload.TYPE, ChangeItemPopupPagePayload.CODEC);
        serverbound.register(PopupActionPayload.TYPE, PopupActionPayload.CODEC);
        // InventoryOutcomePayload is registered like the other request types but is routed through
        // registerInventoryOutcome rather than a registerReplayable handler.
        serverbound.register(InventoryOutcomePayload.TYPE, InventoryOutcomePayload.CODEC);
        PayloadTypeRegistry<RegistryFriendlyByteBuf> clientbound = PayloadTypeRegistry.clientboundPlay();
        // Server-to-client replies: popup state and feedback, camera attachment info, operation
        // results and hand state.
        clientbound.register(PopupStatePayload.TYPE, PopupStatePayload.CODEC);
        clientbound.register(ItemPopupFeedbackPayload.TYPE, ItemPopupFeedbackPayload.CODEC);
        clientbound.register(CameraAttachmentInfoPayload.TYPE, CameraAttachmentInfoPayload.CODEC);
        clientbound.register(InventoryOperationResultPayload.TYPE, InventoryOperationResultPayload.CODEC);
        clientbound.register(HandStatePayload.TYPE, HandStatePayload.CODEC);
    }
    public static void registerServer() {
        // Each route gets a new handler from an InventoryOperationController factory method, and
        // all ten go through registerReplayable, unlike the shop routes, which use plain register.
        ParticipantRequestRoute.INVENTORY_OPEN.registerReplayable(InventoryOperationController.openHandler());
        ParticipantRequestRoute.INVENTORY_CANCEL.registerReplayable(InventoryOperationController.cancelHandler());
        ParticipantRequestRoute.POPUP_OPEN.registerReplayable(InventoryOperationController.popupOpenHandler());
        ParticipantRequestRoute.POPUP_PAGE.registerReplayable(InventoryOperationController.popupPageHandler());
        ParticipantRequestRoute.POPUP_CLOSE.registerReplayable(InventoryOperationController.popupCloseHandler());
        ParticipantRequestRoute.POPUP_ACTION.registerReplayable(InventoryOperationController.popupActionHandler());
        ParticipantRequestRoute.GROUND_INTERACTION.registerReplayable(InventoryOperationController.groundHandler());
        ParticipantRequestRoute.THROW_BEGIN.registerReplayable(InventoryOperationController.throwBeginHandler());
        ParticipantRequestRoute.THROW_FINISH.registerReplayable(InventoryOperationController.throwFinishHandler());
        ParticipantRequestRoute.THROW_CANCEL.registerReplayable(InventoryOperationController.throwCancelHandler());
        // The outcome route is set up inside ParticipantRequestRoute, with no handler passed from
        // this class.
        ParticipantRequestRoute.registerInventoryOutcome();
    }
}
