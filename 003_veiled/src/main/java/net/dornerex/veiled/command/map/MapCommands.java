/*
 * Registers the administrator "map" command tree on a Brigadier root and sends each subcommand to
 * the GameManager that CommandManagers.require returns for the command source. Most executors run
 * inside CommandRunner.run under an operation name. Operations that return a CompletableFuture
 * report their outcome only when it completes, through report or an inline whenComplete, as a
 * translated success message or a reported failure. Suggestions come from MapCommandSuggestions,
 * except for delete, which filters its own. The create and editor-open branches come from helper
 * trees, and the lobby tree is registered afterwards on the same root.
 */
package net.dornerex.veiled.command.map;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.command.CommandSuggestions;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;

/**
 * Builds the "map" subtree. The "map" node requires canAdminister, and every child adds its own
 * narrower check, so a child command needs both. The "lobby" tree goes beside it on the root,
 * because its status and go commands are open to every player.
 */
public final class MapCommands {
    private MapCommands() {
    }

    /**
     * Changes the passed root builder instead of returning a node, so the caller must build the
     * root only after this and LobbyCommands.register have both run.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(literal("map").requires(VeiledPermissions::canAdminister)
            .then(literal("reload").requires(CommandAccess::canReloadMaps).executes(context -> CommandRunner.run(context, "Reload maps", () -> {
                // reloadMaps returns a future, so the success message is sent when the reload
                // completes, not when this lambda returns.
                report(context, "Reload maps", "command.veiled.maps.reloaded",
                    CommandManagers.require(context.getSource()).mapOperations().reloadMaps());
            })))
            .then(literal("select").requires(CommandAccess::canConfigureWaiting)
                .then(argument("id", word())
                    .suggests(MapCommandSuggestions::suggestMapsToSelect)
                    .executes(context -> CommandRunner.run(context, "Select map", () -> {
                        // The id comes from a single-word argument; selectMap decides whether it
                        // is acceptable, and the confirmation below is sent only if that call
                        // returns normally.
                        String id = getString(context, "id");
                        CommandManagers.require(context.getSource()).configuration().selectMap(id);
                        CommandOutput.sendTranslated(context.getSource(), "command.veiled.maps.selected", id);
                    }))))
            .then(literal("list").executes(context -> {
                // This executor bypasses CommandRunner.run and returns 1 directly. It sends up to
                // three lines: all map ids, the editable maps that currently have a draft, and the
                // legacy maps. Each list is sorted so repeated runs print in the same order.
                MapRepository maps = CommandManagers.require(context.getSource()).maps();
                CommandOutput.sendTranslated(context.getSource(), "command.veiled.maps.list",
                    maps.all().stream().map(MapDefinition::id).sorted().toList());
                CommandOutput.sendTranslated(context.getSource(), "command.veiled.maps.drafts",
                    maps.editableMaps().stream().filter(map -> maps.getDraft(map.id()) != null).map(MapDefinition::id).sorted().toList());
                // The legacy line is skipped when there are none, while the map and draft lines
                // are sent even when their lists are empty; each legacy entry is shown as "id ->
                // worldTemplateId".
                if (!maps.legacyMaps().isEmpty()) {
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.maps.legacy",
                        maps.legacyMaps().stream().map(map -> map.id() + " -> " + map.worldTemplateId()).sorted().toList());
                }
                // A constant 1 regardless of how many maps were listed, including zero.
                return 1;
            }))
            .then(literal("show").executes(context -> CommandRunner.run(context, "Show map", () -> MapCommandFormatting.showMapInfo(context.getSource(), selectedMap(context.getSource()))))
                .then(argument("id", word())
                    .suggests(MapCommandSuggestions::suggestMapIds)
                    .executes(context -> CommandRunner.run(context, "Show map", () -> MapCommandFormatting.showMapInfo(
                        context.getSource(), CommandManagers.require(context.getSource()).maps().get(getString(context, "id")))))))
            .then(literal("clone").requires(CommandAccess::canOpenEditor)
                .then(argument("source", word())
                    .suggests(MapCommandSuggestions::suggestCloneSourceIds)
                    .then(argument("new", word())
                        .executes(context -> CommandRunner.run(context, "Clone map", () -> {
                            // forkMap needs a player, so getPlayerOrException makes clone fail
                            // when run from the console or another non-player source.
                            CommandSourceStack source = context.getSource();
                            CommandManagers.require(source).mapOperations().forkMap(source.getPlayerOrException(), getString(context, "source"), getString(context, "new"));
                            // Only a loading notice is sent here; this executor sends no
                            // completion message after forkMap.
                            CommandOutput.sendTranslated(source, "command.veiled.maps.clone_loading");
                        })))))
            .then(literal("preview").requires(CommandAccess::administratorPlayer)
                .then(literal("exit").requires(CommandAccess::canExitPreview)
                    .executes(context -> CommandRunner.run(context, "Exit map preview", () -> {
                        // Previews are keyed by the player's UUID, so exit acts on the calling
                        // player's own preview.
                        CommandSourceStack source = context.getSource();
                        CommandManagers.require(source).previews().exitMapPreview(source.getPlayerOrException().getUUID());
                        CommandOutput.sendTranslated(source, "command.veiled.maps.preview_closed");
                    })))
                .then(argument("id", word())
                    .requires(CommandAccess::canOpenPreview)
                    .suggests(MapCommandSuggestions::suggestUsableMapIds)
                    .executes(context -> CommandRunner.run(context, "Go to map", () -> {
                        CommandSourceStack source = context.getSource();
                        // No confirmation is sent here; any feedback for the teleport is left to
                        // gotoMap.
                        CommandManagers.require(source).previews().gotoMap(source.getPlayerOrException().getUUID(), getString(context, "id"));
                    }))))
            .then(literal("validate")
                .then(argument("id", word())
                    .suggests(MapCommandSuggestions::suggestMapIds)
                    .executes(context -> MapCommandValidation.validateMap(context, null))
                        .then(argument("players", IntegerArgumentType.integer(0))
                            .executes(context -> MapCommandValidation.validateMap(context, getInteger(context, "players"))))))
            .then(literal("export").requires(CommandAccess::canReloadMaps)
                .then(argument("id", word())
                    .suggests(MapCommandSuggestions::suggestMapIds)
                    .executes(context -> CommandRunner.run(context, "Export map", () -> {
                        CommandSourceStack source = context.getSource();
                        // The whenComplete callback can run on whichever thread completes the
                        // future, so the message is posted back to the server thread with execute
                        // before it is sent.
                        CommandManagers.require(source).exportMap(getString(context, "id")).whenComplete((path, failure) -> source.getServer().execute(() -> {
                            // path is read only when failure is null; on failure it is not used.
                            if (failure == null) {
                                CommandOutput.sendTranslated(source, "command.veiled.maps.exported", path.toString());
                            } else {
                                CommandRunner.reportFailure(source, "Export map", failure);
                            }
                        }));
                    }))))
            .then(MapCreateCommands.tree())
            .then(literal("delete").requires(CommandAccess::canDeleteMap)
                .then(argument("id", word())
                    .suggests((context, builder) -> {
                        // Suggests only editable maps that are neither the map selected for
                        // waiting nor holders of a world template that another map also uses.
                        // These filters shape suggestions only; the confirm executor passes any
                        // typed id straight to deleteMap.
                        GameManager manager = CommandManagers.require(context.getSource());
                        return CommandSuggestions.suggest(builder, manager.maps().editableMaps().stream()
                            .filter(map -> !map.id().equals(manager.configuration().waitingConfig().mapId()))
                            .filter(map -> !manager.maps().templateUsedByOtherMap(map.worldTemplateId(), map.id()))
                            .map(MapDefinition::id));
                    })
                        .then(literal("confirm").executes(context -> CommandRunner.run(context, "Delete map", () -> {
                            // Deletion runs only through the trailing "confirm" literal, because
                            // the id node itself has no executor; "map delete arena" alone is
                            // incomplete, and "map delete arena confirm" deletes.
                            report(context, "Delete map", "command.veiled.maps.deleted",
                                CommandManagers.require(context.getSource()).mapOperations().deleteMap(getString(context, "id")));
                        })))))
            .then(MapEditorOpenCommand.tree()));
        LobbyCommands.register(root);
    }

    /**
     * Sends the success key once the operation's future completes, or reports its failure under
     * the operation name.
     */
    private static void report(CommandContext<CommandSourceStack> context, String operation,
                               String success, CompletableFuture<Void> completion) {
        // Unlike export, this callback sends its message directly instead of posting it through
        // the server, so it runs on whichever thread completes the future.
        CommandSourceStack source = context.getSource();
        completion.whenComplete((ignored, failure) -> {
            if (failure == null) {
                CommandOutput.sendTranslated(source, success);
            } else {
                CommandRunner.reportFailure(source, operation, failure);
            }
        });
    }

    /**
     * Backs the bare "map show" form by resolving the map id held in the waiting configuration.
     */
    private static MapDefinition selectedMap(CommandSourceStack source) {
        String id = CommandManagers.require(source).configuration().waitingConfig().mapId();
        // With no map selected, null is passed on to showMapInfo unchanged, and maps().get is
        // never called.
        return id == null ? null : CommandManagers.require(source).maps().get(id);
    }
}
