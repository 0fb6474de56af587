/*
 * Builds the "editor" command tree for administrator players. The four subcommands here each
 * require canModifyEditor and start an asynchronous editor acoustics operation for the invoking
 * player. Each reports the outcome from a whenCompleteAsync callback on the server executor.
 * MapEditCommands then adds inspection, mutation and lifecycle commands to the same node; tree
 * returns the finished node and register only attaches it to a given root.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.server.GameManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import static net.dornerex.veiled.command.CommandRunner.run;
import static net.minecraft.commands.Commands.literal;

public final class EditorCommands {
    private EditorCommands() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(tree());
    }

    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The gate on the whole editor node needs a player source with administrator rights; each
        // child below adds its own canModifyEditor check on top.
        LiteralArgumentBuilder<CommandSourceStack> editor =
                literal("editor").requires(CommandAccess::administratorPlayer);
        editor.then(literal("show-room").requires(CommandAccess::canModifyEditor)
                .executes(context -> run(context, "Show room", () -> {
                    CommandSourceStack source = context.getSource();
                    CommandManagers.require(source).editorAcoustics()
                            .showEditorRoom(source.getPlayerOrException())
                            .whenCompleteAsync((ignored, failure) -> {
                                // Success produces no message here; only a failure is reported,
                                // under the "Show room" label.
                                if (failure != null) {
                                    CommandRunner.reportFailure(source, "Show room", failure);
                                }
                            }, source.getServer());
                })));
        editor.then(literal("fit-vertical-bounds").requires(CommandAccess::canModifyEditor)
                .executes(context -> run(context, "Fit vertical bounds", () -> {
                    CommandSourceStack source = context.getSource();
                    CommandManagers.require(source).editorAcoustics()
                            .fitEditorVerticalBounds(source.getPlayerOrException())
                            .whenCompleteAsync((bounds, failure) -> {
                                // On failure bounds is null, so the early return is needed before
                                // minY and maxY are read.
                                if (failure != null) {
                                    CommandRunner.reportFailure(source, "Fit vertical bounds", failure);
                                    return;
                                }
                                // The fitted bounds are only reported to the caller as a proposal;
                                // nothing in this callback applies them.
                                CommandOutput.send(source, Component.translatable(
                                        "command.veiled.map.vertical_bounds.proposed",
                                        bounds.minY(), bounds.maxY()));
                            }, source.getServer());
                })));
        editor.then(literal("inspect-acoustic").requires(CommandAccess::canModifyEditor)
                .executes(context -> run(context, "Inspect acoustic room", () ->
                        CommandManagers.require(context.getSource()).editorAcoustics()
                                .inspectEditorAcoustics(context.getSource().getPlayerOrException())
                                .whenCompleteAsync((lines, failure) -> {
                                    if (failure != null) {
                                        CommandRunner.reportFailure(context.getSource(),
                                                "Inspect acoustic room", failure);
                                        return;
                                    }
                                    // The lines produced by the inspection are sent to the caller
                                    // unchanged.
                                    CommandOutput.send(context.getSource(), lines);
                                }, context.getSource().getServer()))));
        editor.then(literal("recompile-acoustics").requires(CommandAccess::canModifyEditor)
                .executes(context -> run(context, "Recompile editor acoustics", () -> {
                    CommandSourceStack source = context.getSource();
                    ServerPlayer player = source.getPlayerOrException();
                    GameManager manager = CommandManagers.require(source);
                    // Invalidation is called before the inspection is started. The lines that
                    // inspection returns are discarded; only failure or a fixed translated
                    // confirmation is reported.
                    manager.editorAcoustics().invalidateEditorAcoustics(player);
                    manager.editorAcoustics().inspectEditorAcoustics(player)
                            .whenCompleteAsync((lines, failure) -> {
                                if (failure != null) {
                                    CommandRunner.reportFailure(source,
                                            "Recompile editor acoustics", failure);
                                    return;
                                }
                                CommandOutput.sendTranslated(source,
                                        "command.veiled.editor.acoustics_invalidated");
                            }, source.getServer());
                })));
        // These add their children to editor before it is returned, because Brigadier builds a
        // node's children at the time the node itself is attached.
        MapEditCommands.registerInspectionCommands(editor);
        MapEditCommands.registerMutationCommands(editor);
        MapEditCommands.registerLifecycleCommands(editor);
        return editor;
    }
}
