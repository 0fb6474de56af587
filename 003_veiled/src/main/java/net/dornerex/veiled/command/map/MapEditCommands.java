/*
 * Attaches the map-editor subcommands to a literal node supplied by the caller, in three groups
 * that each change that node and return nothing: inspection, mutation, and save, exit and cancel.
 * The mutation group reuses the trees from MapEditCommandBuilders and gates each of them with
 * canModifyEditor. The save variants get a CompletableFuture back from the coordinator, and their
 * success or failure message is sent when that future completes on the server executor, not when
 * the command returns.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.server.MapOperationsCoordinator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers operations used inside an open map editor session.
 */
final class MapEditCommands {
    /**
     * Holds only static registration methods, so it is never instantiated.
     */
    private MapEditCommands() {}

    /**
     * Registers draft-inspection subcommands.
     *
     * @param edit map-edit literal node
     */
    static void registerInspectionCommands(LiteralArgumentBuilder<CommandSourceStack> edit) {
        // status and validate only read the draft and are gated by canInspectEditor, a separate
        // check from the one used for changes.
        edit.then(Commands.literal("status")
                .requires(CommandAccess::canInspectEditor)
                .executes(ctx -> CommandRunner.run(ctx, "Show map draft", () -> MapCommandFormatting.showDraft(ctx.getSource(), ctx.getSource().getPlayerOrException()))));
        edit.then(Commands.literal("validate")
                .requires(CommandAccess::canInspectEditor)
                .executes(ctx -> CommandRunner.run(ctx, "Validate map draft", () -> MapCommandValidation.validateDraft(ctx.getSource(), ctx.getSource().getPlayerOrException()))));
    }

    /**
     * Registers map mutation subcommands.
     *
     * @param edit map-edit literal node
     */
    static void registerMutationCommands(LiteralArgumentBuilder<CommandSourceStack> edit) {
        // Brigadier's requires replaces a builder's earlier predicate, so on these reused roots
        // canModifyEditor takes the place of the administratorPlayer check set inside the builder.
        edit.then(MapEditCommandBuilders.mapSettingsCommands().requires(CommandAccess::canModifyEditor))
                .then(Commands.literal("undo").requires(CommandAccess::canModifyEditor)
                        .executes(ctx -> CommandRunner.run(ctx, "Undo map edit", () -> {
                            CommandSourceStack source = ctx.getSource();
                            CommandManagers.require(source).mapAdmin().undo(source.getPlayerOrException());
                            CommandOutput.sendTranslated(source, "command.veiled.maps.undone");
                        })))
                .then(Commands.literal("redo").requires(CommandAccess::canModifyEditor)
                        .executes(ctx -> CommandRunner.run(ctx, "Redo map edit", () -> {
                            CommandSourceStack source = ctx.getSource();
                            CommandManagers.require(source).mapAdmin().redo(source.getPlayerOrException());
                            CommandOutput.sendTranslated(source, "command.veiled.maps.redone");
                        })))
                .then(MapEditCommandBuilders.mapAreaCommands().requires(CommandAccess::canModifyEditor))
                .then(Commands.literal("set").requires(CommandAccess::canModifyEditor)
                        .then(Commands.literal("name")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> CommandRunner.run(ctx, "Set map name", () -> {
                                            CommandSourceStack source = ctx.getSource();
                                            // greedyString takes the rest of the input, so display
                                            // names may contain spaces.
                                            CommandManagers.require(source).mapAdmin().setDisplayName(source.getPlayerOrException(), StringArgumentType.getString(ctx, "name"));
                                            CommandOutput.sendTranslated(source, "command.veiled.maps.name_updated");
                                        }))))
                        .then(MapEditCommandBuilders.positionCommand("day", (m, p, r) -> m.mapAdmin().setDaySpawn(p, r)))
                        .then(MapEditCommandBuilders.positionCommand("meeting", (m, p, r) -> m.mapAdmin().setMeetingArea(p, r))))
                .then(MapEditCommandBuilders.slotCommands().requires(CommandAccess::canModifyEditor))
                .then(MapEditCommandBuilders.positionListCommand("execution",
                        (m, p, r) -> m.mapAdmin().addExecutionPosition(p, r),
                        (m, p) -> m.mapAdmin().clearExecutionPositions(p),
                        (m, p, i, r) -> m.mapAdmin().setExecutionPosition(p, i, r),
                        (m, p, i) -> m.mapAdmin().removeExecutionPosition(p, i))
                        .requires(CommandAccess::canModifyEditor));
        // Marker subcommands are added to the same edit node after the chain above.
        MapMarkerCommands.addTo(edit);
    }

    /**
     * Registers save, exit, and cancel subcommands.
     *
     * @param edit map-edit literal node
     */
    static void registerLifecycleCommands(LiteralArgumentBuilder<CommandSourceStack> edit) {
        // Save variants differ only in literal, label, message key and coordinator method. exit
        // sends no confirmation from here, and cancel uses its own canCancelEditor check.
        edit.then(saveCommand("save-draft", "Save map draft", "command.veiled.maps.draft_saved", MapOperationsCoordinator::saveMapDraft))
                .then(saveCommand("save", "Save map", "command.veiled.maps.saved", MapOperationsCoordinator::saveMapEditor))
                .then(saveCommand("save-draft-exit", "Save draft and exit", "command.veiled.maps.draft_saved_closed", MapOperationsCoordinator::saveDraftAndExitMapEditor))
                .then(Commands.literal("exit").requires(CommandAccess::canModifyEditor)
                        .executes(ctx -> CommandRunner.run(ctx, "Exit editor", () ->
                                CommandManagers.require(ctx.getSource()).mapOperations().exitMapEditor(ctx.getSource().getPlayerOrException()))))
                .then(saveCommand("save-exit", "Save map and exit editor", "command.veiled.maps.saved_closed", MapOperationsCoordinator::saveAndExitMapEditor))
                .then(Commands.literal("cancel").requires(CommandAccess::canCancelEditor)
                        .executes(ctx -> CommandRunner.run(ctx, "Cancel map edit", () -> {
                            CommandSourceStack source = ctx.getSource();
                            // The cancel confirmation is sent straight after cancelMapEditor
                            // returns, with no future to wait for.
                            CommandManagers.require(source).mapOperations().cancelMapEditor(source.getPlayerOrException());
                            CommandOutput.sendTranslated(source, "command.veiled.maps.canceled");
                        })));
    }

    /**
     * Builds a literal gated by canModifyEditor whose body starts the save through the given
     * coordinator method and hands the future to reportSave.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> saveCommand(
            String name,
            String operation,
            String successKey,
            BiFunction<MapOperationsCoordinator, ServerPlayer, CompletableFuture<Void>> action
    ) {
        return Commands.literal(name).requires(CommandAccess::canModifyEditor)
                .executes(ctx -> CommandRunner.run(ctx, operation, () -> {
                    CommandSourceStack source = ctx.getSource();
                    // The command body returns once the future is handed over, before the save
                    // finishes, so CommandRunner's result covers only starting the save.
                    reportSave(source, action.apply(CommandManagers.require(source).mapOperations(), source.getPlayerOrException()), operation, successKey);
                }));
    }

    private static void reportSave(CommandSourceStack source, CompletableFuture<Void> save, String operation, String successKey) {
        // The editor status is looked up now, before the save completes; a source with no entity,
        // such as the console, gets no status and therefore no map id.
        MapEditorStatus status = source.getEntity() == null ? null : CommandManagers.require(source).mapAdmin().status(source.getEntity().getUUID());
        // With a status the label includes the map id, for example "Save map" and id "castle" give
        // "Save map 'castle'"; otherwise the bare operation is used.
        String target = status == null ? operation : operation + " '" + status.definition().id() + "'";
        // The server is used as the executor, so the completion callback runs on the server thread
        // rather than the thread that finished the save.
        save.whenCompleteAsync((ignored, error) -> {
            if (error == null) {
                CommandOutput.sendTranslated(source, successKey);
            } else {
                // Failures are reported through CommandRunner with the target label, keeping the
                // format the same as synchronous command failures.
                CommandRunner.reportFailure(source, target, error);
            }
        }, source.getServer());
    }
}
