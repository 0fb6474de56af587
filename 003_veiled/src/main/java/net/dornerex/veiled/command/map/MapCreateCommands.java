/*
 * Builds the "create" subtree with one branch for each map source: blank, dimension and save. Each
 * branch reads an id, then an argument for its source (none, a dimension identifier, or a quoted
 * directory string), then a radius, and only the radius node executes. The executor switches on
 * the loop's mode to call the matching MapOperationsCoordinator method with the player, id and
 * radius, then sends a loading notice.
 */
package net.dornerex.veiled.command.map;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.string;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.List;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.server.MapOperationsCoordinator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.server.level.ServerPlayer;

final class MapCreateCommands {
    private MapCreateCommands() {
    }

    /**
     * Returns a new builder that MapCommands attaches under "map", so canOpenEditor applies on top
     * of the map node's own check.
     */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        LiteralArgumentBuilder<CommandSourceStack> root = literal("create").requires(CommandAccess::canOpenEditor);
        // Both the executor lambda and the branch switch capture mode, so one loop body serves all
        // three sources. The executor reads "dimension" or "directory" only in the mode whose
        // branch defines that argument.
        for (String mode : List.of("blank", "dimension", "save")) {
            // The id and radius nodes are created fresh on each pass, so each branch has its own
            // chain and executor.
            RequiredArgumentBuilder<CommandSourceStack, String> id = argument("id", word());
            // The radius must be at least 0.1: "create blank arena 0.05" is rejected by the
            // argument parser before the executor runs, while "create blank arena 0.1" is
            // accepted.
            RequiredArgumentBuilder<CommandSourceStack, Double> radius = argument("radius", DoubleArgumentType.doubleArg(0.1))
                .executes(context -> CommandRunner.run(context, "Create map", () -> {
                    CommandSourceStack source = context.getSource();
                    MapOperationsCoordinator manager = CommandManagers.require(source).mapOperations();
                    // Creation needs a player, so a source that is not a player fails here before
                    // any map operation starts.
                    ServerPlayer player = source.getPlayerOrException();
                    String mapId = getString(context, "id");
                    double value = DoubleArgumentType.getDouble(context, "radius");
                    switch (mode) {
                        case "blank" -> manager.createMapEditor(player, mapId, value);
                        case "dimension" -> manager.cloneMapEditor(player, mapId, IdentifierArgument.getId(context, "dimension").toString(), value);
                        case "save" -> manager.importMapEditor(player, mapId, getString(context, "directory"), value);
                        // Reached only for a mode with no case; the builder switch below throws
                        // the same way, at registration.
                        default -> throw new IllegalArgumentException("Unknown map source");
                    }
                    // The editor is only loading at this point; no completion message is sent from
                    // here.
                    CommandOutput.sendTranslated(source, "command.veiled.maps.editor_loading");
                }));
            switch (mode) {
                case "blank" -> id.then(radius);
                case "dimension" -> id.then(argument("dimension", IdentifierArgument.id()).suggests(MapCommandSuggestions::suggestLoadedDimensions).then(radius));
                case "save" -> id.then(argument("directory", string()).suggests(MapCommandSuggestions::suggestImportDirectories).then(radius));
                default -> throw new IllegalArgumentException("Unknown map source");
            }
            // Wraps the id chain in the mode's literal, giving for example "create dimension <id>
            // <dimension> <radius>".
            root.then(literal(mode).then(id));
        }
        return root;
    }
}
