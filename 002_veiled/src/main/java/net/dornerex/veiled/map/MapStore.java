/*
 * Stores each map in its own subdirectory named after the map ID, holding a committed "map.json"
 * and, optionally, a "draft.json". Every read goes through readMap, which upgrades older schema
 * versions to version 5 in memory and checks that the ID matches the directory name. Committed
 * saves must pass full validation, while drafts only need a sound structure. loadAll sorts each
 * directory's files into current, legacy and draft lists and logs anything it rejects instead of
 * failing. Both kinds of write go through a temporary file that DurableFiles then moves into
 * place.
 */
package net.dornerex.veiled.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameConfigBuilder;
import net.dornerex.veiled.config.GameConfigValidator;
import net.dornerex.veiled.config.GameConfigs;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.VeiledOperationException;
import net.dornerex.veiled.world.DurableFiles;

public final class MapStore {
    /**
     * Result of loadAll: maps that are usable, maps flagged as legacy world references, and drafts
     * that passed the structure check.
     */
    public record LoadedMaps(List<MapDefinition> current, List<MapDefinition> legacy,
            List<MapDefinition> drafts) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MapValidationService validation;
    private final Path directory;
    public MapStore(Path directory) { this(directory, new MapValidationService()); }
    public MapStore(Path directory, MapValidationService validation) {
        this.directory = Objects.requireNonNull(directory);
        this.validation = validation;
    }

    /**
     * Upgrades the parsed JSON in place and then binds it. Schema 3 rebuilds gameDefaults from the
     * standard config and copies over the old fields, and schema 2 replaces gameDefaults with the
     * standard config. Schemas 2 to 4 then also get verticalBounds. Any other schema is bound as
     * it is, apart from the key backfill below.
     */
    private static MapDefinition migrate(JsonObject json) {
        // A missing schemaVersion makes this throw a RuntimeException, and loadAll treats that as
        // a rejected map.
        int schema = json.get("schemaVersion").getAsInt();
        if (schema == 3) {
            GameConfigV3 old = GSON.fromJson(json.get("gameDefaults"), GameConfigV3.class);
            GameConfigBuilder builder = GameConfigBuilder.from(GameConfigs.standard());
            // Starting from the standard config means any field that schema 3 does not carry keeps
            // its standard value, and only the fields listed here are overridden.
            builder.morningTicks = old.morningTicks(); builder.freeDayTicks = old.freeDayTicks();
            builder.meetingPositioningTicks = old.meetingPositioningTicks();
            builder.meetingTicks = old.meetingTicks();
            builder.postNominationMinimumTicks = old.postNominationMinimumTicks();
            builder.voterTurnMinTicks = old.voterTurnMinTicks();
            // Schema 3 has no voter turn step, so it is fixed at 5.
            builder.voterTurnMaxTicks = old.voterTurnMaxTicks(); builder.voterTurnStepTicks = 5L;
            builder.returnHomeTicks = old.returnHomeTicks();
            builder.nightMinimumTicks = old.nightMinimumTicks();
            builder.positionCorrectionGraceTicks = 0L;
            builder.configuredExecutionSlots = old.configuredExecutionSlots();
            builder.deadYesVoteLimit = old.deadYesVoteLimit();
            builder.gameEndTicks = old.gameEndTicks();
            builder.nominationDelayTicks = old.nominationDelayTicks();
            builder.executionPositioningTicks = old.executionPositioningTicks();
            builder.executionIntervalTicks = old.executionIntervalTicks();
            // The old night resolution prompt duration becomes the triggered prompt timeout.
            builder.triggeredPromptTimeoutTicks = old.nightResolutionPromptTicks();
            builder.eventSplashTicks = old.eventSplashTicks();
            GameConfig config = builder.build();
            json.addProperty("schemaVersion", 5);
            json.add("gameDefaults", GSON.toJsonTree(config));
        } else if (schema == 2) {
            json.addProperty("schemaVersion", 5);
            json.add("gameDefaults", GSON.toJsonTree(GameConfigs.standard()));
        }
        // Runs for every schema, including 5, so that files written before these keys existed
        // still bind. Only absent keys are copied from the standard config, and values already
        // present are kept.
        if (json.has("gameDefaults") && json.get("gameDefaults").isJsonObject()) {
            JsonObject defaults = json.getAsJsonObject("gameDefaults");
            JsonObject standard = GSON.toJsonTree(GameConfigs.standard()).getAsJsonObject();
            for (String key : List.of("maxNominationsByPlayer", "maxNominationsOfPlayer",
                    "maxEarlyEndCallsByPlayer", "earlyEndVoteTicks", "defenderVoiceGain",
                    "locatorBarMode", "nominationReturnToSeatsTicks")) {
                if (!defaults.has(key)) defaults.add(key, standard.get(key));
            }
        }
        // Uses the original schema value, not the rewritten property. For example, a schema 3 file
        // has its defaults rebuilt and backfilled, then gets bounds computed from its day spawn,
        // meeting area, player slots and execution positions.
        if (schema >= 2 && schema <= 4) {
            MapDefinition old = GSON.fromJson(json, MapDefinition.class);
            json.add("verticalBounds", GSON.toJsonTree(VerticalPlayBounds.aroundPositions(
                    old.daySpawn(), old.meetingArea(), old.playerSlots(),
                    old.executionPositions())));
            json.addProperty("schemaVersion", 5);
        }
        return GSON.fromJson(json, MapDefinition.class);
    }
    /**
     * Publishing path: validation errors block the write, and the draft is removed only once
     * map.json is in place. A failure to remove the draft is logged rather than thrown, because
     * the commit has already succeeded.
     */
    public void save(MapDefinition map) throws IOException {
        ValidationReport report = validation.validateDefinition(map);
        if (!report.valid()) throw VeiledOperationException.validation(
                "error.veiled.map.publish_blocked", report.issues());
        write(map, "map.json");
        try {
            Files.deleteIfExists(directory.resolve(map.id()).resolve("draft.json"));
        } catch (IOException cleanup) {
            Veiled.LOGGER.warn("Map {} committed, but obsolete draft cleanup failed",
                    map.id(), cleanup);
        }
    }
    /**
     * Drafts skip full validation, so incomplete maps can be saved as long as the structure holds.
     */
    public void saveDraft(MapDefinition map) throws IOException {
        requireDraftStructure(map);
        write(map, "draft.json");
    }
    /**
     * Returns the committed definition first and the draft second, leaving out any file that does
     * not exist. The committed file must fully validate, otherwise an IOException is thrown, while
     * the draft only needs a sound structure.
     */
    public List<MapDefinition> persistedDefinitions(String id) throws IOException {
        if (id == null || !id.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid map ID");
        }
        ArrayList<MapDefinition> definitions = new ArrayList<>();
        for (String filename : List.of("map.json", "draft.json")) {
            Path file = directory.resolve(id).resolve(filename);
            try {
                // readAttributes is used as an existence probe: NoSuchFileException means the file
                // is absent and is skipped, and any other I/O error propagates.
                Files.readAttributes(file, BasicFileAttributes.class);
            } catch (NoSuchFileException missing) {
                continue;
            }
            MapDefinition definition = readMap(directory.resolve(id), filename);
            if (filename.equals("draft.json")) {
                requireDraftStructure(definition);
            } else if (!validation.validateDefinition(definition).valid()) {
                throw new IOException("Invalid committed map metadata: " + file);
            }
            definitions.add(definition);
        }
        return List.copyOf(definitions);
    }

    /**
     * Structural minimum shared by drafts on save and on load: a well-formed ID and template ID,
     * schema 5, a revision of at least 1, and a play area, vertical bounds and game defaults that
     * are all present. The defaults are then handed to GameConfigValidator.
     */
    private static void requireDraftStructure(MapDefinition map) {
        if (map.id() == null || !map.id().matches("[a-z0-9_-]+")
                || map.schemaVersion() != 5
                || map.worldTemplateId() == null
                || !map.worldTemplateId().matches("[a-z0-9_-]+")
                || map.revision() < 1
                || map.playArea() == null
                || map.verticalBounds() == null
                || map.gameDefaults() == null) {
            throw new IllegalArgumentException("Invalid map draft structure");
        }
        GameConfigValidator.validate(map.gameDefaults());
    }

    /**
     * Creates both the store root and the map's own directory before writing, and stages the write
     * in "<filename>.tmp" in the same directory, which delete also removes.
     */
    private void write(MapDefinition map, String filename) throws IOException {
        DurableFiles.createDirectories(directory);
        Path mapDirectory = directory.resolve(map.id());
        DurableFiles.createDirectories(mapDirectory);
        Path target = mapDirectory.resolve(filename);
        Path temp = mapDirectory.resolve(filename + ".tmp");
        Files.writeString(temp, GSON.toJson(map), StandardCharsets.UTF_8);
        DurableFiles.replace(temp, target);
    }
    /**
     * Each directory is handled on its own: the draft and the committed map are read separately,
     * so a rejected draft does not stop the committed map from loading. Any exception from reading
     * or checking causes the entry to be logged and skipped.
     */
    public LoadedMaps loadAll() throws IOException {
        Files.createDirectories(directory);
        try (Stream<Path> stream = Files.list(directory)) {
            List<MapDefinition> maps = new ArrayList<>();
            List<MapDefinition> legacy = new ArrayList<>();
            List<MapDefinition> drafts = new ArrayList<>();
            for (Path mapDirectory : stream.filter(Files::isDirectory).sorted().toList()) {
                if (Files.isRegularFile(mapDirectory.resolve("draft.json"))) {
                    try {
                        MapDefinition draft = readMap(mapDirectory, "draft.json");
                        requireDraftStructure(draft);
                        drafts.add(draft);
                    } catch (IOException | RuntimeException exception) {
                        Veiled.LOGGER.warn("Rejected draft {}: {}",
                                mapDirectory, exception.getMessage());
                    }
                }
                Path mapFile = mapDirectory.resolve("map.json");
                if (!Files.isRegularFile(mapFile)) continue;
                try {
                    MapDefinition map = readMap(mapDirectory, "map.json");
                    // Legacy maps are set aside before validation, so they are returned even if
                    // they would fail the current rules.
                    if (MapDefinitionMigration.isLegacyWorldReference(map)) {
                        legacy.add(map);
                        Veiled.LOGGER.warn(
                                "Loaded legacy map {} schema {}; migration required",
                                map.id(), map.schemaVersion());
                        continue;
                    }
                    ValidationReport report = validation.validateDefinition(map);
                    // Only ERROR issues block loading, and a missing meeting area is excused, so
                    // such a map still loads and can be finished in the editor; warnings never
                    // block.
                    boolean editable = report.issues().stream().noneMatch(issue ->
                            issue.severity() == IssueSeverity.ERROR
                            && !issue.code().equals("map.meeting_area.missing"));
                    if (!editable) {
                        Veiled.LOGGER.warn("Rejected map {}: {}",
                                mapDirectory, report.issues());
                        continue;
                    }
                    maps.add(map);
                } catch (IOException | RuntimeException e) {
                    Veiled.LOGGER.warn("Rejected map {}: {}",
                            mapDirectory, e.getMessage());
                }
            }
            return new LoadedMaps(List.copyOf(maps), List.copyOf(legacy), List.copyOf(drafts));
        }
    }

    /**
     * Removes both data files and their temporary files. The directory itself is deleted only if
     * nothing else is left in it afterwards.
     */
    public void delete(String id) throws IOException {
        if (!id.matches("[a-z0-9_-]+")) throw new IllegalArgumentException("Invalid map ID");
        Path mapDirectory = directory.resolve(id);
        Files.deleteIfExists(mapDirectory.resolve("map.json"));
        Files.deleteIfExists(mapDirectory.resolve("map.json.tmp"));
        Files.deleteIfExists(mapDirectory.resolve("draft.json"));
        Files.deleteIfExists(mapDirectory.resolve("draft.json.tmp"));
        if (Files.isDirectory(mapDirectory)) {
            try (Stream<Path> entries = Files.list(mapDirectory)) {
                if (entries.findAny().isEmpty()) Files.delete(mapDirectory);
            }
        }
    }

    /**
     * Migration runs before the ID check, so the comparison uses the ID after the upgrade. For
     * example, a file in directory "harbor" whose ID is "dock" is rejected.
     */
    private MapDefinition readMap(Path mapDirectory, String filename) throws IOException {
        Path mapFile = mapDirectory.resolve(filename);
        if (!Files.isRegularFile(mapFile)) {
            throw new IllegalArgumentException("Missing map.json");
        }
        MapDefinition map = migrate(JsonParser.parseString(
                Files.readString(mapFile, StandardCharsets.UTF_8)).getAsJsonObject());
        String directoryId = mapDirectory.getFileName().toString();
        if (!directoryId.equals(map.id())) {
            throw new IllegalArgumentException("Map ID '" + map.id()
                    + "' does not match directory '" + directoryId + "'");
        }
        return map;
    }

    /**
     * Shape of schema 3 gameDefaults, used only so Gson can read the old values during migration.
     */
    private record GameConfigV3(long morningTicks, long freeDayTicks,
            long meetingPositioningTicks, long meetingTicks,
            long postNominationMinimumTicks, long voterTurnMinTicks,
            long voterTurnMaxTicks, long returnHomeTicks, long nightMinimumTicks,
            long positionGraceTicks, int configuredExecutionSlots, int deadYesVoteLimit,
            long gameEndTicks, long nominationDelayTicks,
            long executionPositioningTicks, long executionIntervalTicks,
            long nightResolutionPromptTicks, long eventSplashTicks) {}
}
