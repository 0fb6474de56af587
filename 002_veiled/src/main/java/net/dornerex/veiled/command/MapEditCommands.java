/*
 * Registers the map-editor subcommands on a caller-supplied "editor" literal in three groups:
 * inspection, mutation and lifecycle. Each node gets a CommandAccess predicate; for subtrees built
 * by MapEditCommandBuilders, the extra requires call replaces the predicate on that subtree's root
 * node, since Brigadier keeps only the last requirement set. Mutations call the map administration
 * service synchronously, while the save commands get a CompletableFuture from the GameManager and
 * report its outcome through reportSave once it completes.
 */
package net.dornerex.veiled.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.map.MapEditorStatus;
import net.minecraft.commands.CommandSourceStack;

final class MapEditCommands
{
    private MapEditCommands()
    {
    }

    static void registerInspectionCommands(LiteralArgumentBuilder<CommandSourceStack> editor)
    {
        // Status and validation only read the draft, so they are gated by canInspectEditor instead
        // of the modify permission.
        editor.then(literal("status").requires(CommandAccess::canInspectEditor)
            .executes(context -> CommandRunner.run(context, "Show map draft", () -> MapCommandFormatting.showDraft(context.getSource(), context.getSource().getPlayerOrException()))));
        editor.then(literal("validate").requires(CommandAccess::canInspectEditor)
            .executes(context -> CommandRunner.run(context, "Validate map draft", () -> MapCommandValidation.validateDraft(context.getSource(), context.getSource().getPlayerOrException()))));
    }

    static void registerMutationCommands(LiteralArgumentBuilder<CommandSourceStack> editor)
    {
        // canModifyEditor replaces administratorPlayer on the "settings" node only; its children
        // built elsewhere keep their own requirements.
        editor.then(MapEditCommandBuilders.mapSettingsCommands().requires(CommandAccess::canModifyEditor))
            .then(literal("undo").requires(CommandAccess::canModifyEditor).executes(context -> CommandRunner.run(context, "Undo map edit", () -> {
                CommandSourceStack source = context.getSource();
                CommandManagers.require(source).mapAdmin().undo(source.getPlayerOrException());
                CommandOutput.sendTranslated(source, "command.veiled.maps.undone");
            })))
            .then(literal("redo").requires(CommandAccess::canModifyEditor).executes(context -> CommandRunner.run(context, "Redo map edit", () -> {
                CommandSourceStack source = context.getSource();
                CommandManagers.require(source).mapAdmin().redo(source.getPlayerOrException());
                CommandOutput.sendTranslated(source, "command.veiled.maps.redone");
            })))
            .then(MapEditCommandBuilders.mapAreaCommands().requires(CommandAccess::canModifyEditor))
            .then(literal("set").requires(CommandAccess::canModifyEditor)
                .then(literal("name").then(argument("name", StringArgumentType.greedyString()).executes(context -> CommandRunner.run(context, "Set map name", () -> {
                    CommandSourceStack source = context.getSource();
                    CommandManagers.require(source).mapAdmin().setDisplayName(source.getPlayerOrException(), StringArgumentType.getString(context, "name"));
                    CommandOutput.sendTranslated(source, "command.veiled.maps.name_updated");
                }))))
                .then(MapEditCommandBuilders.positionCommand("day", (manager, player, radius) -> manager.mapAdmin().setDaySpawn(player, radius)))
                .then(MapEditCommandBuilders.positionCommand("meeting", (manager, player, radius) -> manager.mapAdmin().setMeetingArea(player, radius))))
            .then(MapEditCommandBuilders.slotCommands().requires(CommandAccess::canModifyEditor))
            .then(MapEditCommandBuilders.positionListCommand(
                "execution",
                (manager, player, radius) -> manager.mapAdmin().addExecutionPosition(player, radius),
                (manager, player) -> manager.mapAdmin().clearExecutionPositions(player),
                (manager, player, index, radius) -> manager.mapAdmin().setExecutionPosition(player, index, radius),
                (manager, player, index) -> manager.mapAdmin().removeExecutionPosition(player, index)).requires(CommandAccess::canModifyEditor));

        // Marker commands are attached directly to the editor node and receive no canModifyEditor
        // predicate here.
        MapMarkerCommands.addTo(editor);
    }

    static void registerLifecycleCommands(LiteralArgumentBuilder<CommandSourceStack> editor)
    {
        // The five save and exit variants differ only in which GameManager method they call and
        // which success key reportSave sends.
        editor.then(literal("save-draft").requires(CommandAccess::canModifyEditor).executes(context -> CommandRunner.run(context, "Save map draft", () ->
            reportSave(context.getSource(), CommandManagers.require(context.getSource()).saveMapDraft(context.getSource().getPlayerOrException()), "Save map draft", "command.veiled.maps.draft_saved"))))
            .then(literal("save").requires(CommandAccess::canModifyEditor).executes(context -> CommandRunner.run(context, "Save map", () -> {
                CommandSourceStack source = context.getSource();
                reportSave(source, CommandManagers.require(source).saveMapEditor(source.getPlayerOrException()), "Save map", "command.veiled.maps.saved");
            })))
            .then(literal("save-draft-exit").requires(CommandAccess::canModifyEditor).executes(context -> CommandRunner.run(context, "Save draft and exit", () -> {
                CommandSourceStack source = context.getSource();
                reportSave(source, CommandManagers.require(source).saveDraftAndExitMapEditor(source.getPlayerOrException()), "Save draft and exit", "command.veiled.maps.draft_saved_closed");
            })))
            .then(literal("exit").requires(CommandAccess::canModifyEditor).executes(context -> CommandRunner.run(context, "Exit editor", () ->
                CommandManagers.require(context.getSource()).exitMapEditor(context.getSource().getPlayerOrException()))))
            .then(literal("save-exit").requires(CommandAccess::canModifyEditor).executes(context -> CommandRunner.run(context, "Save map and exit editor", () -> {
                CommandSourceStack source = context.getSource();
                reportSave(source, CommandManagers.require(source).saveAndExitMapEditor(source.getPlayerOrException()), "Save map and exit editor", "command.veiled.maps.saved_closed");
            })))
            .then(literal("cancel").requires(CommandAccess::canCancelEditor).executes(context -> CommandRunner.run(context, "Cancel map edit", () -> {
                CommandSourceStack source = context.getSource();
                CommandManagers.require(source).cancelMapEditor(source.getPlayerOrException());
                CommandOutput.sendTranslated(source, "command.veiled.maps.canceled");
            })));
    }

    /**
     * The label is built before waiting, from the editor status at the time the command ran. For
     * example, with a status whose definition id is "forest", "Save map" becomes "Save map
     * 'forest'"; with no entity or no status it stays "Save map".
     */
    private static void reportSave(CommandSourceStack source, CompletableFuture<Void> save, String operation, String successKey)
    {
        MapEditorStatus status = source.getEntity() == null ? null : CommandManagers.require(source).mapAdmin().status(source.getEntity().getUUID());
        String label = status == null ? operation : operation + " '" + status.definition().id() + "'";
        // Passing the server as the executor runs the callback on the server thread, where the
        // success message or CommandRunner.reportFailure is sent once the future finishes.
        save.whenCompleteAsync((ignored, failure) -> {
            if (failure == null) {
                CommandOutput.sendTranslated(source, successKey);
            }
            else {
                CommandRunner.reportFailure(source, label, failure);
            }
        }, source.getServer());
    }
}
