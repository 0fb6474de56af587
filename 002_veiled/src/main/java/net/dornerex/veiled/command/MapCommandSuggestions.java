/*
 * Supplies Brigadier tab completion for the map commands. The map-id suggesters read the game
 * manager's map registry, filter it by what the command allows, and keep only ids that
 * CommandSuggestions.matches accepts for the typed text. suggestMap then attaches a tooltip with
 * the display name and capacity. The slot and execution suggesters read the calling player's draft
 * through suggestionDraft and offer index numbers; when the source is not a player or no draft is
 * open, they return an empty result. The remaining suggesters list loaded dimensions, world
 * folders under the game directory, legacy map ids, setting ids and a draft's current setting
 * value.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.MapDraft;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.server.GameManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MapCommandSuggestions {
    private MapCommandSuggestions() {
    }

    /**
     * Offers only maps listed as editable that the manager also allows this source to open in the
     * editor.
     */
    static CompletableFuture<Suggestions> suggestEditableMapIds(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        manager.maps().editableMaps().stream()
                .filter(manager::canOpenMapEditor)
                .filter(map -> CommandSuggestions.matches(builder, map.id()))
                .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    /**
     * Offers every known map whose world the manager reports as usable.
     */
    static CompletableFuture<Suggestions> suggestUsableMapIds(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        manager.maps().all().stream()
                .filter(manager::hasUsableMapWorld)
                .filter(map -> CommandSuggestions.matches(builder, map.id()))
                .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    /**
     * Leaves out the map already chosen in the waiting config and any map with an active editing
     * session. If the current id is null, equals is false for every map, so the first filter
     * removes none.
     */
    static CompletableFuture<Suggestions> suggestMapsToSelect(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        String current = manager.waitingConfig().mapId();
        manager.maps().all().stream()
                .filter(map -> !map.id().equals(current))
                .filter(map -> !manager.mapAdmin().hasActiveSessionFor(map.id()))
                .filter(map -> CommandSuggestions.matches(builder, map.id()))
                .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    /**
     * The suggestion text is the raw id. The tooltip is a translated line with the display name
     * and capacity.
     */
    private static void suggestMap(SuggestionsBuilder builder, MapDefinition map) {
        builder.suggest(map.id(), Component.translatable(
                "command.veiled.suggestion.map",
                map.displayName(),
                map.capacity()
        ));
    }

    /**
     * Returns null for a source whose entity is not a player, such as the console, instead of
     * throwing. This lets every draft-based suggester below return an empty result early.
     */
    static MapDraft suggestionDraft(CommandContext<CommandSourceStack> context) {
        return context.getSource().getEntity() instanceof ServerPlayer player
                ? CommandManagers.require(context.getSource()).mapAdmin().findDraft(player.getUUID())
                : null;
    }

    static CompletableFuture<Suggestions> slotIndices(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Each slot index becomes a suggestion whose tooltip says whether the house and seat are
        // set or missing. With three slots, the choices are 0, 1 and 2.
        for (int index = 0; index < draft.playerSlots().size(); index++) {
            PlayerSlot slot = draft.playerSlots().get(index);
            String suggestion = Integer.toString(index);
            if (CommandSuggestions.matches(builder, suggestion)) {
                Component house = Component.translatable(
                        slot.house() == null
                                ? "command.veiled.suggestion.state.missing"
                                : "command.veiled.suggestion.state.set"
                );
                Component seat = Component.translatable(
                        slot.meetingSeat() == null
                                ? "command.veiled.suggestion.state.missing"
                                : "command.veiled.suggestion.state.set"
                );
                builder.suggest(suggestion, Component.translatable(
                        "command.veiled.suggestion.slot", house, seat
                ));
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> slotInsertTargets(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // rangeClosed includes the slot count itself, one past the last index, as a target. With
        // three slots, this offers 0, 1, 2 and 3.
        return CommandSuggestions.suggest(
                builder,
                java.util.stream.IntStream.rangeClosed(0, draft.playerSlots().size())
                        .mapToObj(Integer::toString)
        );
    }

    static CompletableFuture<Suggestions> slotsWithHouse(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Only slots whose house is set are offered. For example, houses on slots 0 and 2 of three
        // give 0 and 2.
        return CommandSuggestions.suggest(
                builder,
                java.util.stream.IntStream.range(0, draft.playerSlots().size())
                        .filter(index -> draft.playerSlots().get(index).house() != null)
                        .mapToObj(Integer::toString)
        );
    }

    static CompletableFuture<Suggestions> slotsWithSeat(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Same as slotsWithHouse, but keyed on whether the meeting seat is set.
        return CommandSuggestions.suggest(
                builder,
                java.util.stream.IntStream.range(0, draft.playerSlots().size())
                        .filter(index -> draft.playerSlots().get(index).meetingSeat() != null)
                        .mapToObj(Integer::toString)
        );
    }

    static CompletableFuture<Suggestions> slotMoveTargets(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // getInteger needs an integer argument named from in this context, so this suggester only
        // fits a node placed after it. The source index is left out; for example, from 1 with
        // three slots gives 0 and 2.
        int from = IntegerArgumentType.getInteger(context, "from");
        return CommandSuggestions.suggest(
                builder,
                java.util.stream.IntStream.range(0, draft.playerSlots().size())
                        .filter(index -> index != from)
                        .mapToObj(Integer::toString)
        );
    }

    static CompletableFuture<Suggestions> executionIndices(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Offers one zero-based index per execution position in the draft.
        return CommandSuggestions.suggest(
                builder,
                java.util.stream.IntStream.range(0, draft.executionPositions().size())
                        .mapToObj(Integer::toString)
        );
    }

    /**
     * Unfiltered: every registered map whose id matches the typed text.
     */
    static CompletableFuture<Suggestions> suggestMapIds(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        CommandManagers.require(context.getSource()).maps().all().stream()
                .filter(map -> CommandSuggestions.matches(builder, map.id()))
                .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    /**
     * Clone sources use the same usable-world filter as suggestUsableMapIds.
     */
    static CompletableFuture<Suggestions> suggestCloneSourceIds(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        manager.maps().all().stream()
                .filter(manager::hasUsableMapWorld)
                .filter(map -> CommandSuggestions.matches(builder, map.id()))
                .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestLoadedDimensions(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        // Lists the id of every level the server has loaded. getAllLevels returns an Iterable, so
        // it is wrapped in a sequential stream.
        return CommandSuggestions.suggest(
                builder,
                StreamSupport.stream(
                                context.getSource().getServer().getAllLevels().spliterator(),
                                false
                        )
                        .map(level -> level.dimension().identifier().toString())
        );
    }

    static CompletableFuture<Suggestions> suggestImportDirectories(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        // Scans only the top level of the game directory and keeps folders that contain a
        // level.dat file. The suggestions are those folders' paths relative to the game directory.
        Path gameDir = FabricLoader.getInstance().getGameDir();
        try (Stream<Path> entries = Files.list(gameDir)) {
            // The entries are collected into a list before leaving the block, because
            // try-with-resources closes the directory listing when the block ends.
            return CommandSuggestions.suggest(builder, entries
                    .filter(Files::isDirectory)
                    .filter(path -> Files.exists(path.resolve("level.dat")))
                    .map(gameDir::relativize)
                    .map(Path::toString)
                    .toList().stream()
            );
        } catch (IOException ignored) {
            // If the game directory cannot be listed, the result is no suggestions rather than an
            // error.
            return builder.buildFuture();
        }
    }

    /**
     * Lists the ids of legacy maps as plain suggestions, without the tooltip that suggestMap adds.
     */
    static CompletableFuture<Suggestions> suggestLegacyMapIds(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        return CommandSuggestions.suggest(
                builder,
                CommandManagers.require(context.getSource()).maps().legacyMaps().stream()
                        .map(MapDefinition::id)
        );
    }

    static CompletableFuture<Suggestions> suggestGameSettings(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        // Every setting id from the catalog, in catalog order.
        return CommandSuggestions.suggest(
                builder,
                GameSettingCatalog.all().stream().map(GameSettingDefinition::id)
        );
    }

    /**
     * Offers at most one value: the draft's game-default value for the setting named in the
     * setting argument. That value is converted by inputValue and tooltipped as the current map
     * default.
     */
    static CompletableFuture<Suggestions> suggestCurrentMapSettingValue(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        try {
            // From here on, any exception, such as getPlayerOrException failing for a non-player
            // source, falls into the catch below.
            ServerPlayer player = context.getSource().getPlayerOrException();
            MapDraft draft = CommandManagers.require(context.getSource())
                    .mapAdmin()
                    .findDraft(player.getUUID());
            if (draft == null) {
                return builder.buildFuture();
            }
            GameSettingDefinition key = GameSettingCatalog.require(
                    StringArgumentType.getString(context, "setting")
            );
            String value = key.inputValue(key.configuredValue(draft.gameDefaults()));
            if (CommandSuggestions.matches(builder, value)) {
                builder.suggest(value, Component.translatable(
                        "command.veiled.suggestion.current_map_default"
                ));
            }
        } catch (Exception ignored) {
            // Suggestions are best-effort; any failure leaves them empty.
        }
        return builder.buildFuture();
    }
}
