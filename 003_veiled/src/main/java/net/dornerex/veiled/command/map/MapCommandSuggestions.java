/*
 * Supplies Brigadier suggestion providers for the map commands. They cover map IDs filtered by
 * editability, usable world, current selection, load problems or legacy status, and slot and
 * execution indices taken from the sender's draft. They also cover loaded dimensions, game
 * directory folders holding a level.dat, and game setting IDs along with the draft's current value
 * for one setting. Map ID providers either filter with CommandSuggestions.matches against the
 * builder's input and add each map with a tooltip, or hand a plain stream to
 * CommandSuggestions.suggest. Draft-based providers share suggestionDraft and return an empty
 * result when there is no draft. Two providers read the parsed arguments "from" and "setting", so
 * those arguments must come earlier in the command.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandSuggestions;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.persistence.MapStore;
import net.dornerex.veiled.server.GameManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Provides tab-completion suggestions for map-related subcommands.
 */
final class MapCommandSuggestions {
    /**
     * Private constructor so this holder of static members cannot be instantiated.
     */
    private MapCommandSuggestions() {}

    /**
     * Suggests editable map IDs that can be opened in the map editor.
     */
    static CompletableFuture<Suggestions> suggestEditableMapIds(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        // Only editable maps that canOpenMapEditor also accepts are offered, and the matches
        // filter keeps just the IDs that fit the current input.
        manager.maps().editableMaps().stream().filter(manager.mapOperations()::canOpenMapEditor)
            .filter(map -> CommandSuggestions.matches(builder, map.id()))
            .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    /**
     * Suggests map IDs where a playable world backing exists.
     */
    static CompletableFuture<Suggestions> suggestUsableMapIds(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        // Starts from all maps and keeps those that hasUsableMapWorld accepts.
        manager.maps().all().stream().filter(manager.matchMapSources()::hasUsableMapWorld)
            .filter(map -> CommandSuggestions.matches(builder, map.id()))
            .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    /**
     * Suggests map IDs other than the currently selected one that have no active editing session.
     */
    static CompletableFuture<Suggestions> suggestMapsToSelect(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        String current = manager.configuration().waitingConfig().mapId();
        // The map ID from the waiting configuration is excluded, so the current selection is not
        // offered again; if that ID is null, equals is false and no map is excluded. Maps with an
        // active editor session are also dropped.
        manager.maps().all().stream().filter(map -> !map.id().equals(current))
            .filter(map -> !manager.mapAdmin().hasActiveSessionFor(map.id()))
            .filter(map -> CommandSuggestions.matches(builder, map.id()))
            .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    private static void suggestMap(SuggestionsBuilder builder, MapDefinition map) {
        // The suggestion text is the map ID; the translated tooltip shows the display name and
        // capacity.
        builder.suggest(map.id(), Component.translatable(
            "command.veiled.suggestion.map", map.displayName(), map.capacity())
        );
    }

    /**
     * Returns the draft of the player running the command, or {@code null} if there is none.
     */
    static MapDraft suggestionDraft(CommandContext<CommandSourceStack> context) {
        // Yields null for sources whose entity is not a player, and findDraft can also yield null,
        // so every caller checks for null.
        return context.getSource().getEntity() instanceof ServerPlayer player
            ? CommandManagers.require(context.getSource()).mapAdmin().findDraft(player.getUUID())
            : null;
    }

    /**
     * Suggests player slot indices for the active draft map.
     */
    static CompletableFuture<Suggestions> slotIndices(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        // Without a draft, an empty suggestion set is returned.
        if (draft == null) {
            return builder.buildFuture();
        }
        // Indices are 0-based positions in playerSlots. The tooltip marks house and seat
        // separately, so a slot with a house but no seat shows "set" and "missing".
        for (int index = 0; index < draft.playerSlots().size(); index++) {
            PlayerSlot slot = draft.playerSlots().get(index);
            String suggestion = Integer.toString(index);
            if (CommandSuggestions.matches(builder, suggestion)) {
                Component house = Component.translatable(slot.house() == null
                    ? "command.veiled.suggestion.state.missing" : "command.veiled.suggestion.state.set");
                Component seat = Component.translatable(slot.meetingSeat() == null
                    ? "command.veiled.suggestion.state.missing" : "command.veiled.suggestion.state.set");
                builder.suggest(suggestion, Component.translatable("command.veiled.suggestion.slot", house, seat));
            }
        }
        return builder.buildFuture();
    }

    /**
     * Suggests slot insert targets for the active draft map.
     */
    static CompletableFuture<Suggestions> slotInsertTargets(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // rangeClosed includes the size itself, so 3 slots give 0 through 3, one target beyond the
        // last index.
        return CommandSuggestions.suggest(builder, IntStream.rangeClosed(0, draft.playerSlots().size())
            .mapToObj(Integer::toString));
    }

    /**
     * Suggests slot indices for the active draft map that have a house position.
     */
    static CompletableFuture<Suggestions> slotsWithHouse(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Only slots whose house is set are offered; with houses at slots 0 and 2 of 3, the result
        // is 0 and 2.
        return CommandSuggestions.suggest(builder, IntStream.range(0, draft.playerSlots().size())
            .filter(index -> draft.playerSlots().get(index).house() != null).mapToObj(Integer::toString));
    }

    /**
     * Suggests slot indices for the active draft map that have a meeting seat.
     */
    static CompletableFuture<Suggestions> slotsWithSeat(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Only slots whose meeting seat is set are offered, chosen the same way as in
        // slotsWithHouse.
        return CommandSuggestions.suggest(builder, IntStream.range(0, draft.playerSlots().size())
            .filter(index -> draft.playerSlots().get(index).meetingSeat() != null).mapToObj(Integer::toString));
    }

    /**
     * Suggests destination target for slot move on the active draft map.
     */
    static CompletableFuture<Suggestions> slotMoveTargets(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Reads the already parsed "from" argument; getInteger throws if it is absent, so this
        // provider must follow that argument.
        int from = IntegerArgumentType.getInteger(context, "from");
        // The source index is skipped: with 4 slots and from=1, the offers are 0, 2 and 3.
        return CommandSuggestions.suggest(builder, IntStream.range(0, draft.playerSlots().size())
            .filter(index -> index != from).mapToObj(Integer::toString));
    }

    /**
     * Suggests execution position indices for the active draft map.
     */
    static CompletableFuture<Suggestions> executionIndices(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        MapDraft draft = suggestionDraft(context);
        if (draft == null) {
            return builder.buildFuture();
        }
        // Offers every index from 0 to size minus 1; an empty list yields no suggestions.
        return CommandSuggestions.suggest(builder, IntStream.range(0, draft.executionPositions().size())
            .mapToObj(Integer::toString));
    }

    /**
     * Suggests map IDs from the catalog.
     */
    static CompletableFuture<Suggestions> suggestMapIds(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        // All catalog maps are offered, filtered only by the current input.
        CommandManagers.require(context.getSource()).maps().all().stream()
            .filter(map -> CommandSuggestions.matches(builder, map.id()))
            .forEach(map -> suggestMap(builder, map));
        return builder.buildFuture();
    }

    /**
     * Suggests map IDs that had problems while loading.
     */
    static CompletableFuture<Suggestions> suggestDiagnosticMapIds(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        // A map can have several load problems, so distinct keeps each ID once.
        return CommandSuggestions.suggest(builder, CommandManagers.require(context.getSource()).maps().loadProblems()
            .stream().map(MapStore.MapLoadProblem::id).distinct());
    }

    /**
     * Suggests usable map IDs as map clone sources.
     */
    static CompletableFuture<Suggestions> suggestCloneSourceIds(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        // Clone sources use the same rule as usable maps.
        return suggestUsableMapIds(context, builder);
    }

    /**
     * Suggests currently loaded dimension identifiers.
     */
    static CompletableFuture<Suggestions> suggestLoadedDimensions(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        return CommandSuggestions.suggest(
            builder,
            StreamSupport.stream(context.getSource().getServer().getAllLevels().spliterator(), false)
                .map(level -> level.dimension().identifier().toString())
        );
    }

    /**
     * Suggests game directory subfolders containing {@code level.dat} (importable worlds).
     */
    static CompletableFuture<Suggestions> suggestImportDirectories(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        // try-with-resources closes the directory listing. toList gathers the entries first, so
        // the stream given to suggest reads from a list rather than the open listing.
        try (Stream<Path> entries = Files.list(gameDir)) {
            return CommandSuggestions.suggest(builder, entries
                .filter(Files::isDirectory)
                .filter(path -> Files.exists(path.resolve("level.dat")))
                .map(gameDir::relativize)
                .map(Path::toString)
                .toList()
                .stream());
        } catch (IOException exception) {
            // If the game directory cannot be listed, no suggestions are returned instead of
            // failing completion.
            return builder.buildFuture();
        }
    }

    /**
     * Suggests legacy map IDs.
     */
    static CompletableFuture<Suggestions> suggestLegacyMapIds(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        // Offers the IDs of all legacy maps, as used by the maintenance migrate command.
        return CommandSuggestions.suggest(builder, CommandManagers.require(context.getSource()).maps().legacyMaps()
            .stream().map(MapDefinition::id));
    }

    /**
     * Suggests configurable game setting identifiers.
     */
    static CompletableFuture<Suggestions> suggestGameSettings(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        // Offers the ID of every setting in the catalog.
        return CommandSuggestions.suggest(builder, GameSettingCatalog.all().stream()
            .map(GameSettingDefinition::id));
    }

    /**
     * Suggests the current draft map's configured value for the requested game setting.
     */
    static CompletableFuture<Suggestions> suggestCurrentMapSettingValue(
        CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        // Every step sits in one try block. A non-player source, a missing draft, a missing
        // "setting" argument, or an exception while looking up or formatting the setting all end
        // in the empty builder result.
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            MapDraft draft = CommandManagers.require(context.getSource()).mapAdmin().findDraft(player.getUUID());
            if (draft == null) {
                return builder.buildFuture();
            }
            GameSettingDefinition key = GameSettingCatalog.require(StringArgumentType.getString(context, "setting"));
            // Reads the setting from the draft's game defaults and renders it with inputValue as
            // the text to suggest.
            String value = key.inputValue(key.configuredValue(draft.gameDefaults()));
            if (CommandSuggestions.matches(builder, value)) {
                builder.suggest(value, Component.translatable("command.veiled.suggestion.current_map_default"));
            }
        } catch (Exception ignored) {
            // Suggestions are advisory and should not interfere with command editing.
        }
        // Also reached after a caught exception, returning whatever had been added before it was
        // thrown.
        return builder.buildFuture();
    }
}
