/*
 * Entry points that register network payload types and server receivers by delegating to
 * feature-specific networking classes, and that report failed player actions. registerPayloadTypes
 * should run before registerServerReceivers, because Fabric refuses a receiver for a payload type
 * that is not yet registered. All sendFailure overloads funnel into one method: it projects the
 * throwable through ActionFailureProjector, logs it when the projection is not client-safe or
 * suppressed exceptions are attached, and sends an ActionResultPayload to the player.
 */
package net.dornerex.veiled.network;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.network.boundary.BoundaryNetworking;
import net.dornerex.veiled.network.compatibility.ReleaseCompatibility;
import net.dornerex.veiled.network.history.HistoryNetworking;
import net.dornerex.veiled.network.payload.gameplay.feedback.ActionResultPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.DiagnosticIssuePayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.spatial.VoiceMixPayload;
import net.dornerex.veiled.network.recap.RecapNetworking;
import net.dornerex.veiled.network.receiver.documents.DocumentNetworking;
import net.dornerex.veiled.network.receiver.gameplay.GameplayNetworking;
import net.dornerex.veiled.network.receiver.gameplay.ShopNetworking;
import net.dornerex.veiled.network.receiver.inventory.InventoryNetworking;
import net.dornerex.veiled.network.receiver.mapeditor.CartographyNetworking;
import net.dornerex.veiled.network.receiver.mapeditor.MapEditorNetworking;
import net.dornerex.veiled.network.receiver.mapeditor.PublishedCartographyNetworking;
import net.dornerex.veiled.network.receiver.observer.ObserverNetworking;
import net.dornerex.veiled.network.receiver.photography.PhotographyNetworking;
import net.dornerex.veiled.network.receiver.setup.SetupNetworking;
import net.dornerex.veiled.network.receiver.spatial.SpatialNetworking;
import net.dornerex.veiled.server.diagnostic.FailureCauses;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the payload types and server receivers, and sends action failures to clients.
 */
public final class VeiledNetworking {
    private VeiledNetworking() {
    }

    public static void registerPayloadTypes() {
        ReleaseCompatibility.registerTypes();
        ObserverNetworking.registerTypes();
        RecapNetworking.registerTypes();
        SpatialNetworking.registerTypes();
        BoundaryNetworking.registerTypes();
        // These two payloads are registered here directly and only in the clientbound play
        // direction; registerServerReceivers makes no matching call for them.
        PayloadTypeRegistry.clientboundPlay().register(
                VoiceMixPayload.TYPE,
                VoiceMixPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                RequestDeferredPayload.TYPE,
                RequestDeferredPayload.CODEC);
        SetupNetworking.registerTypes();
        PublishedCartographyNetworking.registerTypes();
        CartographyNetworking.registerTypes();
        ShopNetworking.registerTypes();
        DocumentNetworking.registerTypes();
        InventoryNetworking.registerTypes();
        PhotographyNetworking.registerTypes();
        GameplayNetworking.registerTypes();
        HistoryNetworking.registerTypes();
        MapEditorNetworking.registerTypes();
    }

    /**
     * Calls the same feature classes as registerPayloadTypes, in the same order.
     */
    public static void registerServerReceivers() {
        ReleaseCompatibility.registerServer();
        ObserverNetworking.registerServer();
        RecapNetworking.registerServer();
        SpatialNetworking.registerServer();
        BoundaryNetworking.registerServer();
        SetupNetworking.registerServer();
        PublishedCartographyNetworking.registerServer();
        CartographyNetworking.registerServer();
        ShopNetworking.registerServer();
        DocumentNetworking.registerServer();
        InventoryNetworking.registerServer();
        PhotographyNetworking.registerServer();
        GameplayNetworking.registerServer();
        HistoryNetworking.registerServer();
        MapEditorNetworking.registerServer();
    }

    public static void sendFailure(
            ServerPlayer player,
            String action,
            Throwable failure) {
        // Example: "pass_ability" maps to error.veiled.operation.night_decision with no arguments,
        // while an unlisted action such as "vote" gets error.veiled.operation.action with
        // ["vote"], so the generic key can still name the action.
        var key = switch (action) {
            case "start_match" -> "error.veiled.operation.start_match";
            case "nominate" -> "error.veiled.operation.nominate";
            case "toggle_hand" -> "error.veiled.operation.toggle_hand";
            case "select_ability",
                    "clear_ability_decision",
                    "pass_ability",
                    "answer_prompt" -> "error.veiled.operation.night_decision";
            default -> "error.veiled.operation.action";
        };
        sendFailure(
                player,
                action,
                new OperationContext(
                        key,
                        key.equals("error.veiled.operation.action")
                                ? List.of(action)
                                : List.of()),
                failure);
    }

    /**
     * Sends a server-classified identity together with the stable client projection of `failure`.
     */
    public static void sendFailure(
            ServerPlayer player,
            String action,
            OperationContext operation,
            Throwable failure) {
        // The projection supplies only the reason part of the payload; the operation context
        // passed in supplies which action failed.
        var projection = ActionFailureProjector.project(failure);
        // The full throwable is logged when the view is not client-safe, or when the failure or
        // its unwrapped cause carries suppressed exceptions, because the client view includes none
        // of them. A client-safe failure with no suppressed exceptions produces no server log.
        if (!projection.clientSafe()
                || failure.getSuppressed().length > 0
                || FailureCauses.unwrap(failure).getSuppressed().length > 0) {
            Veiled.LOGGER.error(
                    "Veiled action {} failed for {}",
                    action,
                    player.getUUID(),
                    failure);
        }
        // Builds the payload from both layers: the operation key and arguments first, then the
        // projected message key, arguments and details converted to DiagnosticIssuePayload.
        var result = new ActionResultPayload(
                action,
                false,
                operation.translationKey(),
                operation.arguments(),
                projection.messageKey(),
                projection.arguments(),
                projection.details().stream().map(DiagnosticIssuePayload::from).toList());
        // When any payload detail carries the truncated-diagnostics key, the projection's own
        // detail list is logged at warn level, keeping the complete report on the server.
        if (result.details().stream().anyMatch(detail ->
                detail.translationKey().equals("error.veiled.diagnostics.truncated"))) {
            Veiled.LOGGER.warn(
                    "Complete validation report for action {} by {}: {}",
                    action,
                    player.getUUID(),
                    projection.details());
        }
        // Sent in every case, generic failures included; only the logging above differs.
        ServerPlayNetworking.send(player, result);
    }

    /**
     * The reason is wrapped in a new GameRuleException and routed through the overload above, so
     * the action name still selects the operation key.
     */
    public static void sendFailure(ServerPlayer player, String action, String reason) {
        sendFailure(player, action, new GameRuleException(reason));
    }
}
