/*
 * Builds the "edit <map>" command, which asks the map operations coordinator to open an editor for
 * the named map and then tells the player that loading has started.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Opens authoring sessions for existing maps.
 */
final class MapEditorOpenCommand {
    private MapEditorOpenCommand() {}

    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // canOpenEditor gates the root, and map ids are single words suggested from the editable
        // maps.
        return Commands.literal("edit").requires(CommandAccess::canOpenEditor)
                .then(Commands.argument("map", StringArgumentType.word())
                        .suggests(MapCommandSuggestions::suggestEditableMapIds)
                        .executes(ctx -> CommandRunner.run(ctx, "Open map editor", () -> {
                            CommandSourceStack source = ctx.getSource();
                            CommandManagers.require(source).mapOperations().openMapEditor(source.getPlayerOrException(), StringArgumentType.getString(ctx, "map"));
                            // The message reports loading rather than success because
                            // openMapEditor has only been asked to open the editor when it
                            // returns.
                            CommandOutput.sendTranslated(source, "command.veiled.maps.editor_loading");
                        })));
    }
}
