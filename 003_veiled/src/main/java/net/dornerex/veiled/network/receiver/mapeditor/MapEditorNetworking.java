/*
 * Registers the map editor's payload codecs and handles the editor packets that clients send to
 * the server. Issue page requests go to MapEditorViewPublisher. Action packets pass several checks
 * in order: admin permission, an active editor session with a matching id, a repeated operation
 * id, and a stale draft revision. Only then is the action sent on to map operations, editor
 * acoustics or the map admin. Each action that gets past the session check is recorded in the
 * per-player, per-session operation history and answered with a CartographyEditorAckPayload. That
 * payload carries both the client's revision and the resulting draft revision.
 */
package net.dornerex.veiled.network.receiver.mapeditor;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.cartography.editing.EditorOperationHistory;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorAckPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorActionPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorClosedPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorIssuePagePayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorIssuePageRequest;
import net.dornerex.veiled.network.payload.cartography.MapEditorSaveProgressPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorViewPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MapEditorNetworking {
    private MapEditorNetworking() {
    }

    /**
     * Declares two serverbound types (issue page request, editor action) and four clientbound
     * types (issue page, full view, save progress, closed notice).
     */
    public static void registerTypes() {
        PayloadTypeRegistry.serverboundPlay().register(MapEditorIssuePageRequest.TYPE, MapEditorIssuePageRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MapEditorIssuePagePayload.TYPE, MapEditorIssuePagePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MapEditorActionPayload.TYPE, MapEditorActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MapEditorViewPayload.TYPE, MapEditorViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MapEditorSaveProgressPayload.TYPE, MapEditorSaveProgressPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MapEditorClosedPayload.TYPE, MapEditorClosedPayload.CODEC);
    }

    public static void registerServer() {
        // The page lookup is handed to the server's executor because it reads the publisher's
        // shared reports map.
        ServerPlayNetworking.registerGlobalReceiver(MapEditorIssuePageRequest.TYPE,
                (payload, context) -> context.server().execute(() -> MapEditorViewPublisher.requestPage(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(MapEditorActionPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // Generic context used for the failure message when an exception is thrown before the
            // switch below picks an action-specific context.
            var operation = new OperationContext("error.veiled.operation.action", List.of("map_editor_action"));
            // A denied player gets only a failure. Nothing is recorded in the operation history
            // and no ack is sent.
            if (!VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
                VeiledNetworking.sendFailure(player, "map_editor_action", "PERMISSION_DENIED");
                return;
            }
            // Stays -1 until the action is actually dispatched. The catch block relies on this to
            // tell "failed before running" apart from "ran and then failed".
            var actionRevision = -1L;
            try {
                GameManager manager = ServerRuntime.get(context.server());
                MapEditorStatus status = manager.mapAdmin().status(player.getUUID());
                // The exception lands in the catch block. There the status is missing or belongs
                // to another session, so only the failure message is sent.
                if (status == null || !status.sessionId().equals(payload.sessionId()))
                    throw new GameRuleException("MAP_EDITOR_SESSION_INACTIVE");
                // A repeated operation id is answered with the outcome recorded the first time
                EditorOperationHistory.Outcome remembered = CartographyNetworking
                        .operations(player.getUUID(), payload.sessionId())
                        .get(payload.operationId());
                // A retry does not run the action again. The client gets the stored revision and
                // verdict. If the first attempt was rejected, the workspace is republished and the
                // stale-action failure is repeated, so the client can resynchronise.
                if (remembered != null) {
                    ServerPlayNetworking.send(player, new CartographyEditorAckPayload(payload.sessionId(),
                            payload.operationId(), payload.revision(), remembered.revision(), remembered.accepted()));
                    if (!remembered.accepted()) {
                        manager.mapAdmin().publishWorkspaceChanged(
                                manager.mapAdmin().workspaceFor(player.getUUID()));
                        VeiledNetworking.sendFailure(player, "map_editor_action", "MAP_EDITOR_STALE_ACTION");
                    }
                    return;
                }
                // Save and SaveAndExit report as publish_map with the map id. SetGameDefault
                // reports as set_setting with the setting name. Every other action reports as
                // edit_map.
                operation = switch (payload.action()) {
                    case MapEditorAction.Save ignored -> new OperationContext("error.veiled.operation.publish_map",
                            List.of(status.definition().id()));
                    case MapEditorAction.SaveAndExit ignored -> new OperationContext("error.veiled.operation.publish_map",
                            List.of(status.definition().id()));
                    case MapEditorAction.SetGameDefault setting -> new OperationContext(
                            "error.veiled.operation.set_setting", List.of(setting.setting()));
                    default -> new OperationContext("error.veiled.operation.edit_map",
                            List.of(status.definition().id()));
                };
                // Goto is the only action allowed against an old revision. Example: the client
                // sends revision 4 while the draft is at 5. The workspace is pushed again and the
                // exception reaches the catch block with actionRevision still -1, so the operation
                // is recorded as rejected.
                if (!(payload.action() instanceof MapEditorAction.Goto) && status.draftRevision() != payload.revision()) {
                    manager.mapAdmin().publishWorkspaceChanged(
                            manager.mapAdmin().workspaceFor(player.getUUID()));
                    throw new GameRuleException("MAP_EDITOR_STALE_ACTION");
                }
                // Snapshot taken just before dispatch so the catch block can see whether the draft
                // moved past it.
                actionRevision = status.draftRevision();
                switch (payload.action()) {
                    // The save actions return futures that reportMapSave watches. The ack further
                    // down is sent without waiting for the save to finish.
                    case MapEditorAction.RecoverSave ignored -> reportMapSave(player, status.definition().id(),
                            manager.mapOperations().recoverMapEditorSave(player),
                            "command.veiled.maps.recovery_complete");
                    case MapEditorAction.Save ignored -> reportMapSave(player, status.definition().id(),
                            manager.mapOperations().saveMapEditor(player), "command.veiled.maps.saved");
                    case MapEditorAction.SaveDraft ignored -> reportMapSave(player, status.definition().id(),
                            manager.mapOperations().saveMapDraft(player), "command.veiled.maps.draft_saved");
                    case MapEditorAction.SaveDraftAndExit ignored -> reportMapSave(player, status.definition().id(),
                            manager.mapOperations().saveDraftAndExitMapEditor(player),
                            "command.veiled.maps.draft_saved_closed");
                    case MapEditorAction.Exit ignored -> manager.mapOperations().exitMapEditor(player);
                    case MapEditorAction.SaveAndExit ignored -> reportMapSave(player, status.definition().id(),
                            manager.mapOperations().saveAndExitMapEditor(player),
                            "command.veiled.maps.saved_closed");
                    case MapEditorAction.Cancel ignored -> manager.mapOperations().cancelMapEditor(player);
                    // Work that finishes asynchronously is brought back to the server thread by
                    // whenCompleteAsync. Each returned line becomes its own chat message.
                    case MapEditorAction.InspectAcoustic ignored -> manager.editorAcoustics().inspectEditorAcoustics(player)
                            .whenCompleteAsync((lines, failure) -> {
                                if (failure != null)
                                    VeiledNetworking.sendFailure(player, "inspect_acoustic", failure);
                                else
                                    lines.forEach(line -> player.sendSystemMessage(Component.literal(line)));
                            }, context.server());
                    // The fitted bounds are only shown to the player as a proposed minY and maxY.
                    // Nothing here writes them into the definition.
                    case MapEditorAction.FitVerticalBounds ignored -> manager.editorAcoustics().fitEditorVerticalBounds(player)
                            .whenCompleteAsync((bounds, failure) -> {
                                if (failure != null)
                                    VeiledNetworking.sendFailure(player, "fit_vertical_bounds", failure);
                                else
                                    player.sendSystemMessage(Component.translatable(
                                            "command.veiled.map.vertical_bounds.proposed", bounds.minY(), bounds.maxY()));
                            }, context.server());
                    // All remaining actions go to the map admin together with the client's
                    // revision and session id.
                    default -> manager.mapAdmin().applyAction(player, payload.sessionId(),
                            payload.revision(), payload.action());
                }
                // Status is read again after the action. If it is now null, the operation is
                // neither recorded nor acknowledged.
                var accepted = manager.mapAdmin().status(player.getUUID());
                if (accepted != null) {
                    // Stored as accepted together with the new draft revision, so a resend of the
                    // same operation id receives this same ack.
                    CartographyNetworking.operations(player.getUUID(), payload.sessionId())
                            .complete(payload.operationId(), true, accepted.draftRevision());
                    ServerPlayNetworking.send(player, new CartographyEditorAckPayload(payload.sessionId(),
                            payload.operationId(), payload.revision(), accepted.draftRevision(), true));
                }
            } catch (RuntimeException exception) {
                // The history is only updated while the same session is still open. Example:
                // actionRevision 7 with the draft now at 8 is recorded as accepted at 8. A failure
                // before dispatch (actionRevision -1) is recorded as rejected.
                var status = ServerRuntime.get(context.server()).mapAdmin().status(player.getUUID());
                if (status != null && status.sessionId().equals(payload.sessionId())) {
                    // The action counts as accepted if the draft advanced before the failure
                    var committed = actionRevision >= 0L && status.draftRevision() > actionRevision;
                    var outcome = CartographyNetworking.operations(player.getUUID(), payload.sessionId())
                            .complete(payload.operationId(), committed, status.draftRevision());
                    // The ack echoes the outcome that complete returns, not the locally computed
                    // values.
                    ServerPlayNetworking.send(player, new CartographyEditorAckPayload(payload.sessionId(),
                            payload.operationId(), payload.revision(), outcome.revision(), outcome.accepted()));
                }
                // Sent on every failure, using whichever operation context had been chosen when
                // the exception was thrown.
                VeiledNetworking.sendFailure(player, "map_editor_action", operation, exception);
            }
        });
    }

    /**
     * Keys beginning with "command.veiled.maps.draft_" report failures as save_draft. Any other
     * key reports as publish_map, which includes the recovery key. The outcome is delivered on the
     * server thread.
     */
    private static void reportMapSave(ServerPlayer player, String mapId,
                                      CompletableFuture<Void> save, String successKey) {
        var operation = new OperationContext(successKey.startsWith("command.veiled.maps.draft_")
                ? "error.veiled.operation.save_draft" : "error.veiled.operation.publish_map", List.of(mapId));
        save.whenCompleteAsync((ignored, failure) -> {
            if (failure == null)
                player.sendSystemMessage(Component.translatable(successKey));
            else
                VeiledNetworking.sendFailure(player, "save_map", operation, failure);
        }, player.level().getServer());
    }
}
