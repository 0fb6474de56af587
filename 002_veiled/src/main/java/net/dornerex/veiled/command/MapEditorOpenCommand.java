/*
 * Builds "edit <map>", which asks the GameManager to open the map editor on the named map for the
 * invoking player and replies with a loading message; map ids are suggested from the editable
 * ones.
 */
package net.dornerex.veiled.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

final class MapEditorOpenCommand
{
    private MapEditorOpenCommand()
    {
    }

    static LiteralArgumentBuilder<CommandSourceStack> tree()
    {
        return literal("edit")
            .requires(CommandAccess::canOpenEditor)
            .then(argument("map", StringArgumentType.word())
                .suggests(MapCommandSuggestions::suggestEditableMapIds)
                .executes(context -> CommandRunner.run(context, "Open map editor", () -> {
                    CommandSourceStack source = context.getSource();
                    CommandManagers.require(source).openMapEditor(source.getPlayerOrException(), StringArgumentType.getString(context, "map"));
                    // The reply reports loading, not completion, once openMapEditor has returned.
                    CommandOutput.sendTranslated(source, "command.veiled.maps.editor_loading");
                })));
    }
}
