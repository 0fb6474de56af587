/*
 * Builds the editor command tree, open only to administrator players, and hangs it on the root.
 * The four subcommands here start asynchronous work on the game manager and return at once;
 * results or failures arrive later through whenCompleteAsync on the server executor, so chat
 * output is sent on the server thread. Further inspection, mutation and lifecycle subcommands are
 * added by MapEditCommands.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.dornerex.veiled.server.GameManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class EditorCommands {
    private EditorCommands() {}

    /**
     * register attaches a freshly built tree; tree can also be called alone to get the node
     * without attaching it.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(tree());
    }

    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        LiteralArgumentBuilder<CommandSourceStack> editor = Commands.literal("editor")
            .requires(CommandAccess::administratorPlayer);

        // Each subcommand also requires canModifyEditor; a result of 1 from CommandRunner here
        // means the work was started, not that it succeeded.
        editor.then(Commands.literal("show-room")
            .requires(CommandAccess::canModifyEditor)
            .executes(context -> CommandRunner.run(context, "Show room", () -> {
                CommandSourceStack source = context.getSource();
                CommandManagers.require(source)
                    .showEditorRoom(source.getPlayerOrException())
                    .whenCompleteAsync((ignored, failure) -> {
                        if (failure != null) {
                            CommandRunner.reportFailure(source, "Show room", failure);
                        }
                    }, source.getServer());
            })));

        editor.then(Commands.literal("fit-vertical-bounds")
            .requires(CommandAccess::canModifyEditor)
            .executes(context -> CommandRunner.run(context, "Fit vertical bounds", () -> {
                CommandSourceStack source = context.getSource();
                CommandManagers.require(source)
                    .fitEditorVerticalBounds(source.getPlayerOrException())
                    .whenCompleteAsync((bounds, failure) -> {
                        if (failure != null) {
                            CommandRunner.reportFailure(source, "Fit vertical bounds", failure);
                        } else {
                            CommandOutput.send(source,
                                Component.translatable(
                                    "command.veiled.map.vertical_bounds.proposed",
                                    bounds.minY(),
                                    bounds.maxY()));
                        }
                    }, source.getServer());
            })));

        // Lines from the completed inspection are joined with newlines into a single chat message
        // by CommandOutput.
        editor.then(Commands.literal("inspect-acoustic")
            .requires(CommandAccess::canModifyEditor)
            .executes(context -> CommandRunner.run(context, "Inspect acoustic room", () ->
                CommandManagers.require(context.getSource())
                    .inspectEditorAcoustics(context.getSource().getPlayerOrException())
                    .whenCompleteAsync((lines, failure) -> {
                        if (failure != null) {
                            CommandRunner.reportFailure(
                                context.getSource(), "Inspect acoustic room", failure);
                        } else {
                            CommandOutput.send(context.getSource(), lines);
                        }
                    }, context.getSource().getServer())
            )));

        editor.then(Commands.literal("recompile-acoustics")
            .requires(CommandAccess::canModifyEditor)
            .executes(context -> CommandRunner.run(
                context, "Recompile editor acoustics", () -> {
                    CommandSourceStack source = context.getSource();
                    ServerPlayer player = source.getPlayerOrException();
                    GameManager manager = CommandManagers.require(source);
                    // Invalidation runs first so the following inspection works from the
                    // invalidated state; its lines are discarded and only a notice is sent once it
                    // completes.
                    manager.invalidateEditorAcoustics(player);
                    manager.inspectEditorAcoustics(player)
                        .whenCompleteAsync((lines, failure) -> {
                            if (failure != null) {
                                CommandRunner.reportFailure(
                                    source, "Recompile editor acoustics", failure);
                            } else {
                                CommandOutput.sendTranslated(source,
                                    "command.veiled.editor.acoustics_invalidated");
                            }
                        }, source.getServer());
                }
            )));

        // All three groups attach to this same editor node, so they inherit its
        // administrator-player requirement.
        MapEditCommands.registerInspectionCommands(editor);
        MapEditCommands.registerMutationCommands(editor);
        MapEditCommands.registerLifecycleCommands(editor);
        return editor;
    }
}
