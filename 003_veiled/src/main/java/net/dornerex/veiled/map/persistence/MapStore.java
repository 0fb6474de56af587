/*
 * Stores map definitions as JSON under one directory, with one subdirectory per map ID holding a
 * committed map.json and an optional draft.json. Saves validate the map and then write it through
 * a .tmp file that DurableFiles.replace moves onto the target. Reads go through StrictJson with a
 * size cap. A writable store migrates schemas 2 to 8 up to 9 in JSON form before binding to
 * MapDefinition, and every read checks the map ID against its directory name. loadAll sorts each
 * subdirectory into current, legacy, draft or problem entries without stopping on one bad map.
 * Deletion either removes files in place or moves the whole directory into a quarantine tree
 * beside the map directory.
 */
package net.dornerex.veiled.map.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.config.persistence.LegacyGameConfigMigration;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.game.items.economy.EconomyConfig;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.publication.MapValidationService;
import net.dornerex.veiled.map.spatial.SpatialMetadata;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.lobby.codec.LobbyMapV9Reader;

/** JSON persistence for map definitions and drafts, written through temporary files. */
public final class MapStore {
    /**
     * Describes one file that failed to load; parsed is non-null only when JSON binding succeeded
     * and a later check failed, and reason holds either the exception text or a fixed message.
     */
    public record MapLoadProblem(
            String id,
            String filename,
            Path path,
            MapDefinition parsed,
            List<ValidationIssue> issues,
            String reason
    ) {
        /**
         * List.copyOf makes issues unmodifiable and rejects a null list or null elements, which is
         * why callers pass List.of() when there are no issues.
         */
        public MapLoadProblem {
            issues = List.copyOf(issues);
        }

        public boolean hasParsedDefinition() {
            return parsed != null;
        }
    }

    /**
     * Result of loadAll; legacy holds maps that MapDefinitionMigration flags as legacy world
     * references, and these are never validated.
     */
    public record LoadedMaps(
            List<MapDefinition> current,
            List<MapDefinition> legacy,
            List<MapDefinition> drafts,
            List<MapLoadProblem> problems
    ) {
    }

    /**
     * Identity read from raw JSON by persistedIdentities without binding or migrating;
     * artifactRevision equals revision when the file has no such field.
     */
    public record PersistedMapIdentity(
            String mapId,
            String templateId,
            long revision,
            long artifactRevision,
            String filename
    ) {
    }

    private static final Gson GSON = MapJson.create();
    private final MapValidationService validation;
    private final Path directory;
    /**
     * True only for stores built by the readOnly factory; it blocks every mutating method and
     * switches readMap to a no-migration path.
     */
    private final boolean readOnly;

    public MapStore(Path directory) { this(directory, new MapValidationService()); }
    public MapStore(Path directory, MapValidationService validation) { this(directory, validation, false); }
    private MapStore(Path directory, MapValidationService validation, boolean readOnly) {
        this.directory = Objects.requireNonNull(directory);
        this.validation = validation;
        this.readOnly = readOnly;
    }

    /**
     * Used for installed sources: save, saveDraft, delete and both quarantine mutations throw
     * IllegalStateException, and loadAll requires the directory to already exist.
     */
    public static MapStore readOnly(Path directory, MapValidationService validation) {
        return new MapStore(directory, validation, true);
    }

    private void requireWritable() {
        if (readOnly) throw new IllegalStateException("Installed map sources are read-only");
    }

    /**
     * Edits the JsonObject in place step by step and binds it once at the end. The original schema
     * value drives every branch, even after schemaVersion is rewritten. For example, a schema-3
     * file gets kind MATCH and empty spatial data, then gameDefaults rebuilt from timing, then
     * verticalBounds computed, then defaults filled and historical prices fixed.
     */
    static MapDefinition migrate(JsonObject json) {
        // exactInt rejects a missing value, a non-integer or anything outside int range with
        // JsonParseException, so only 2 to 9 get past the next check.
        int schema = exactInt(json, "schemaVersion");
        if (schema < 2 || schema > 9) throw new JsonParseException("Unsupported map schema: " + schema);
        // Every pre-9 map is treated as a match map; any kind or spatial value already in the file
        // is overwritten.
        if (schema < 9) {
            json.addProperty("kind", MapKind.MATCH.name());
            json.add("spatial", GSON.toJsonTree(SpatialMetadata.EMPTY));
        }
        // Schema-9 lobby maps are built by LobbyMapV9Reader and return early, so the defaults fill
        // and price migration below never touch them.
        if (schema == 9 && json.has("kind")
                && MapKind.LOBBY.name().equals(json.get("kind").getAsString())) {
            try { return LobbyMapV9Reader.editable(json); }
            catch (IOException invalid) { throw new JsonParseException("Invalid schema-9 lobby metadata", invalid); }
        }
        // Schema 3 converts its old timing block into a GameConfig; schema 2 discards whatever
        // gameDefaults it had and takes the standard config.
        if (schema == 3) {
            GameConfig config = LegacyGameConfigMigration.fromTiming(GSON, json.get("gameDefaults"));
            json.addProperty("schemaVersion", 9);
            json.add("gameDefaults", GSON.toJsonTree(config));
        } else if (schema == 2) {
            json.addProperty("schemaVersion", 9);
            json.add("gameDefaults", GSON.toJsonTree(GameConfigs.standard()));
        }
        // These schemas lack verticalBounds, so the partly migrated JSON is bound once and the
        // bounds are derived from the day spawn, meeting area, player slots and execution
        // positions.
        if (schema >= 2 && schema <= 4) {
            MapDefinition old = GSON.fromJson(json, MapDefinition.class);
            json.add("verticalBounds", GSON.toJsonTree(VerticalPlayBounds.aroundPositions(old.daySpawn(), old.meetingArea(), old.playerSlots(), old.executionPositions())));
            json.addProperty("schemaVersion", 9);
        }
        // Schemas 5 to 8 only need the version bump, since kind and spatial were added above.
        if (schema >= 5 && schema < 9) json.addProperty("schemaVersion", 9);

        // Products are stripped from the economy defaults so fillMissing never adds default
        // products to a saved catalogue. The economy is also removed from the top-level defaults
        // so that it is handled by the branch below.
        JsonObject standard = GSON.toJsonTree(GameConfigs.standard()).getAsJsonObject();
        JsonObject economyDefaults = standard.getAsJsonObject("economy").deepCopy();
        economyDefaults.remove("products");
        standard.remove("economy");
        // Runs only when gameDefaults is an object. Legacy products are reshaped before defaults
        // are filled, so the filled economy sees the new shape. A missing economy gets the whole
        // EconomyConfig.defaults(), while an existing one only gains absent non-product fields.
        if (json.has("gameDefaults") && json.get("gameDefaults").isJsonObject()) {
            JsonObject saved = json.getAsJsonObject("gameDefaults");
            migrateLegacyEconomyProducts(saved);
            fillMissing(saved, standard);
            if (!saved.has("economy")) {
                saved.add("economy", GSON.toJsonTree(EconomyConfig.defaults()));
            } else if (saved.get("economy").isJsonObject()) {
                fillMissing(saved.getAsJsonObject("economy"), economyDefaults);
            }
            if (schema <= 4) migrateHistoricalPrices(saved);
        }
        return GSON.fromJson(json, MapDefinition.class);
    }

    /**
     * StrictJson.integer yields a long, and Math.toIntExact throws ArithmeticException beyond int
     * range. Both failures become JsonParseException, so a value such as 3000000000 reports
     * "Invalid integer" with the field name.
     */
    private static int exactInt(JsonObject json, String field) {
        try { return Math.toIntExact(StrictJson.integer(json, field)); }
        catch (IOException | ArithmeticException invalid) {
            throw new JsonParseException("Invalid integer: " + field, invalid);
        }
    }

    /**
     * A catalogue counts as legacy if any product object has a price. Only products having both
     * price and stockPolicy are rewritten; a product with a price but no stockPolicy is left as it
     * is.
     */
    private static void migrateLegacyEconomyProducts(JsonObject gameDefaults) {
        if (!gameDefaults.has("economy") || !gameDefaults.get("economy").isJsonObject()) return;
        JsonObject economy = gameDefaults.getAsJsonObject("economy");
        if (!economy.has("products") || !economy.get("products").isJsonObject()) return;
        JsonObject products = economy.getAsJsonObject("products");
        boolean legacy = products.entrySet().stream().anyMatch(entry ->
                entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("price"));
        if (!legacy) return;
        // Iterates over a copy because products.add below replaces entries in the same map during
        // the loop.
        for (Map.Entry<String, JsonElement> entry : new ArrayList<>(products.entrySet())) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject product = entry.getValue().getAsJsonObject();
            if (!product.has("price") || !product.has("stockPolicy")) continue;
            JsonObject migrated = new JsonObject();
            // The product's own id wins over the map key, but the rewritten entry is always stored
            // back under the original key.
            String id = product.has("id") ? product.get("id").getAsString() : entry.getKey();
            migrated.addProperty("id", id);
            migrated.add("definitionId", product.get("definitionId"));
            migrated.add("kind", product.get("kind"));
            JsonObject price = new JsonObject();
            // A numeric price becomes {"amount": n}; an object price is copied unchanged into
            // pricePolicy.
            if (product.get("price").isJsonPrimitive()) {
                price.addProperty("amount", exactInt(product, "price"));
            } else {
                price = product.getAsJsonObject("price").deepCopy();
            }
            migrated.add("pricePolicy", price);
            // The four stock numbers must be integer fields of the old stockPolicy; exactInt
            // throws JsonParseException when one is missing or out of range.
            JsonObject oldStock = product.getAsJsonObject("stockPolicy");
            // Per-player scaling is neutralised: zero extra stock per block of one player,
            // restocking every day.
            JsonObject stock = new JsonObject();
            stock.addProperty("baseInitial", exactInt(oldStock, "initialStock"));
            stock.addProperty("extraPerPlayerBlock", 0);
            stock.addProperty("playersPerBlock", 1);
            stock.addProperty("maximumStock", exactInt(oldStock, "maximumStock"));
            stock.addProperty("minimumRestock", exactInt(oldStock, "minimumRestock"));
            stock.addProperty("maximumRestock", exactInt(oldStock, "maximumRestock"));
            stock.addProperty("restockEveryDays", 1);
            migrated.add("stockPolicy", stock);
            // Kind is lower-cased with Locale.ROOT before grouping, so "LENS" maps to lenses; any
            // kind not listed falls into investigation.
            String kind = product.get("kind").getAsString().toLowerCase(Locale.ROOT);
            String group = switch (kind) {
                case "camera", "film_bw", "film_color" -> "photography";
                case "lens" -> "lenses";
                case "camera_case" -> "camera_accessories";
                case "notebook", "seal", "document_folder" -> "documents";
                case "crowbar", "lockpick" -> "tools";
                case "lantern" -> "lighting";
                default -> "investigation";
            };
            migrated.addProperty("offerGroup", group);
            // Set only when the product's own offerPolicy.alwaysOffered array holds a string equal
            // to the raw kind. Unlike the group switch, this comparison is case-sensitive.
            boolean alwaysOffered = false;
            JsonObject offerPolicy = product.has("offerPolicy")
                    && product.get("offerPolicy").isJsonObject()
                    ? product.getAsJsonObject("offerPolicy")
                    : null;
            if (offerPolicy != null && offerPolicy.has("alwaysOffered")
                    && offerPolicy.get("alwaysOffered").isJsonArray()) {
                for (JsonElement offered : offerPolicy.getAsJsonArray("alwaysOffered")) {
                    if (offered.isJsonPrimitive()
                            && offered.getAsString().equals(product.get("kind").getAsString())) {
                        alwaysOffered = true;
                        break;
                    }
                }
            }
            migrated.addProperty("alwaysOffered", alwaysOffered);
            // Every migrated product gets weight 1 and a limit of one per buyer per day.
            migrated.addProperty("variantWeight", 1);
            migrated.addProperty("maxPerBuyerPerDay", 1);
            products.add(entry.getKey(), migrated);
        }
    }

    /**
     * Recursive merge: absent keys receive deep copies of the defaults, while present keys, even
     * JSON null or a different type, are kept. Only object pairs recurse, and arrays are never
     * merged. For example, target {"a":{"x":1}} with defaults {"a":{"x":2,"y":3},"b":4} becomes
     * {"a":{"x":1,"y":3},"b":4}.
     */
    private static void fillMissing(JsonObject target, JsonObject defaults) {
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            String key = entry.getKey();
            JsonElement fallback = entry.getValue();
            if (!target.has(key)) target.add(key, fallback.deepCopy());
            else {
                JsonElement existing = target.get(key);
                if (existing.isJsonObject() && fallback.isJsonObject()) {
                    fillMissing(existing.getAsJsonObject(), fallback.getAsJsonObject());
                }
            }
        }
    }

    /**
     * Applied only to schema 4 and older; products rewritten by migrateLegacyEconomyProducts carry
     * pricePolicy rather than price, so they are skipped here.
     */
    private static void migrateHistoricalPrices(JsonObject gameDefaults) {
        JsonObject economy = gameDefaults.getAsJsonObject("economy");
        if (economy == null || !economy.has("products") || !economy.get("products").isJsonObject()) return;
        for (Map.Entry<String, JsonElement> value : economy.getAsJsonObject("products").entrySet()) {
            if (value.getValue().isJsonObject()) {
                migrateFixedPrice(value.getValue().getAsJsonObject());
            }
        }
    }

    /**
     * Adds type "fixed" only when the price object has an amount and no type; a present type is
     * never changed.
     */
    private static void migrateFixedPrice(JsonObject product) {
        if (!product.has("price") || !product.get("price").isJsonObject()) return;
        JsonObject price = product.getAsJsonObject("price");
        if (!price.has("type") && price.has("amount")) price.addProperty("type", "fixed");
    }

    /**
     * Needs a fully valid definition, and a failure raises MapStorageException INVALID_CONTENT
     * with the report's issues. map.json is committed before the draft is removed, so a write
     * failure leaves the draft on disk.
     */
    public void save(MapDefinition map) throws IOException {
        requireWritable();
        ValidationReport report = validation.validateDefinition(map);
        if (!report.valid()) {
            throw new MapStorageException(
                    MapStorageException.Kind.INVALID_CONTENT,
                    map.id(),
                    null,
                    report.issues(),
                    null);
        }
        write(map, "map.json");
        // A draft cleanup failure is only logged, because the committed map already replaced the
        // old one.
        try {
            Files.deleteIfExists(directory.resolve(map.id()).resolve("draft.json"));
        } catch (IOException cleanup) {
            Veiled.LOGGER.warn("Map {} committed, but obsolete draft cleanup failed",
                    map.id(), cleanup);
        }
    }

    /** Persists a draft after checking only its structural envelope. */
    public void saveDraft(MapDefinition map) throws IOException {
        requireWritable();
        // Failures here are IllegalArgumentException or whatever GameConfigValidator throws, not
        // MapStorageException.
        requireDraftStructure(map);
        write(map, "draft.json");
    }

    /** Loads the committed map and the draft for one map ID, whichever exist. */
    public List<MapDefinition> persistedDefinitions(String id) throws IOException {
        MapIds.require(id);
        ArrayList<MapDefinition> definitions = new ArrayList<>();
        // Results keep this order, map.json then draft.json, and either may be absent.
        for (String filename : List.of("map.json", "draft.json")) {
            Path file = directory.resolve(id).resolve(filename);
            try {
                // Used as an existence probe: only NoSuchFileException skips the file, and any
                // other I/O error propagates.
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

    /** Inspects only map.json/draft.json identity without resolving any secondary artifact. */
    public List<PersistedMapIdentity> persistedIdentities(String id) throws IOException {
        // Reads raw JSON without migration, so older schemas are inspected as stored.
        if (id == null || !id.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid map ID");
        }
        List<PersistedMapIdentity> identities = new ArrayList<>();
        for (String filename : List.of("map.json", "draft.json")) {
            Path file = directory.resolve(id).resolve(filename);
            if (!Files.isRegularFile(file)) continue;
            JsonObject json;
            try {
                // RuntimeExceptions from parsing are wrapped into IOException, while IOExceptions
                // from StrictJson.read pass through unwrapped. The limit is 32 * 1024 * 1024, that
                // is 33,554,432.
                json = StrictJson.read(file, 32 * 1024 * 1024);
            } catch (RuntimeException failure) {
                throw new IOException("Cannot inspect map identity in " + file, failure);
            }
            // The id must be a string equal to the requested ID, and worldTemplateId must be a
            // string; anything else aborts the whole call instead of skipping the file.
            if (!json.has("id") || !json.get("id").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("id").isString()
                    || !id.equals(json.get("id").getAsString())
                    || !json.has("worldTemplateId")
                    || !json.get("worldTemplateId").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("worldTemplateId").isString()) {
                throw new IOException("Incomplete or mismatched map identity in " + file);
            }
            // revision is required; artifactRevision falls back to it, so a file with only
            // revision 4 reports 4 for both.
            long revision = StrictJson.integer(json, "revision");
            long artifactRevision = json.has("artifactRevision")
                    ? StrictJson.integer(json, "artifactRevision")
                    : revision;
            if (revision < 1 || artifactRevision < 1) {
                throw new IOException("Invalid persisted map revision in " + file);
            }
            identities.add(new PersistedMapIdentity(
                    id,
                    json.get("worldTemplateId").getAsString(),
                    revision,
                    artifactRevision,
                    filename));
        }
        return List.copyOf(identities);
    }

    /**
     * Checks only the envelope, so a draft may fail full validation and still be saved or loaded.
     * Only match drafts also run GameConfigValidator on their game defaults.
     */
    private static void requireDraftStructure(MapDefinition map) {
        if (!MapIds.valid(map.id())
                || map.schemaVersion() != 9
                || map.worldTemplateId() == null
                || !map.worldTemplateId().matches("[a-z0-9_-]+")
                || map.revision() < 1
                || map.playArea() == null
                || map.verticalBounds() == null) {
            throw new IllegalArgumentException("Invalid map draft structure");
        }
        if (map.kind() == MapKind.MATCH) GameConfigValidator.validate(map.gameDefaults());
    }

    /**
     * Writes to <filename>.tmp in the map's directory and then replaces the target through
     * DurableFiles. Files.writeString truncates any leftover .tmp from an earlier attempt.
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

    public LoadedMaps loadAll() throws IOException {
        // A writable store creates the directory on first load; a read-only store fails rather
        // than create one.
        if (!readOnly) Files.createDirectories(directory);
        else if (!Files.isDirectory(directory)) throw new IOException("Missing installed map directory");
        try (Stream<Path> stream = Files.list(directory)) {
            List<MapDefinition> loaded = new ArrayList<>();
            List<MapDefinition> legacy = new ArrayList<>();
            List<MapDefinition> drafts = new ArrayList<>();
            List<MapLoadProblem> problems = new ArrayList<>();
            // Only subdirectories are considered, and sorting by path makes the output order
            // repeatable.
            for (Path mapDir : stream.filter(Files::isDirectory).sorted().toList()) {
                Path draftFile = mapDir.resolve("draft.json");
                // The draft is handled independently of map.json, so a map can contribute both a
                // draft and a loaded or problem entry.
                if (Files.isRegularFile(draftFile)) {
                    MapDefinition parsedDraft = null;
                    try {
                        parsedDraft = readMap(mapDir, "draft.json");
                        requireDraftStructure(parsedDraft);
                        drafts.add(parsedDraft);
                    } catch (IOException | RuntimeException exception) {
                        problems.add(new MapLoadProblem(
                                mapDir.getFileName().toString(),
                                "draft.json",
                                draftFile,
                                parsedDraft,
                                List.of(),
                                exception.toString()));
                        Veiled.LOGGER.warn("Map draft could not be loaded: {}", draftFile, exception);
                    }
                }
                Path file = mapDir.resolve("map.json");
                if (!Files.isRegularFile(file)) continue;
                MapDefinition parsed = null;
                try {
                    parsed = readMap(mapDir, "map.json");
                    MapDefinition map = parsed;
                    // Legacy maps are set aside unvalidated and never appear among problems.
                    if (MapDefinitionMigration.isLegacyWorldReference(map)) {
                        legacy.add(map);
                        Veiled.LOGGER.warn("Loaded legacy map {} schema {}; migration required",
                                map.id(), map.schemaVersion());
                        continue;
                    }
                    ValidationReport report = validation.validateDefinition(map);
                    // ERROR issues block loading except map.meeting_area.missing. A report with
                    // that error plus warnings still loads, but any other ERROR turns the map into
                    // a problem carrying its parsed definition.
                    boolean editable = report.issues().stream()
                            .noneMatch(issue -> issue.severity() == IssueSeverity.ERROR
                                    && !issue.code().equals("map.meeting_area.missing"));
                    if (editable) {
                        loaded.add(map);
                    } else {
                        problems.add(new MapLoadProblem(
                                map.id(),
                                "map.json",
                                file,
                                map,
                                report.issues(),
                                "Definition validation failed"));
                        Veiled.LOGGER.warn("Map metadata failed validation: {}: {}", file,
                                report.issues());
                    }
                } catch (IOException | RuntimeException exception) {
                    problems.add(new MapLoadProblem(
                            mapDir.getFileName().toString(),
                            "map.json",
                            file,
                            parsed,
                            List.of(),
                            exception.toString()));
                    Veiled.LOGGER.warn("Map metadata could not be loaded: {}", file, exception);
                }
            }
            return new LoadedMaps(
                    List.copyOf(loaded),
                    List.copyOf(legacy),
                    List.copyOf(drafts),
                    List.copyOf(problems));
        }
    }

    public void delete(String id) throws IOException {
        // Removes both files and their .tmp leftovers. The directory itself is deleted only if
        // nothing else remains in it, so unrelated files keep it alive.
        requireWritable();
        if (!id.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid map ID");
        }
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

    /** Moves one map metadata directory into deletion quarantine, atomically where supported. */
    public void quarantineDelete(String id, String quarantineId) throws IOException {
        // Moves the directory to map-recovery/deletions/<quarantineId>/<id>, a path beside the map
        // directory rather than inside it.
        requireWritable();
        if (id == null || !id.matches("[a-z0-9_-]+")
                || quarantineId == null || !quarantineId.matches("[a-f0-9-]+")) {
            throw new IllegalArgumentException("Invalid map deletion identity");
        }
        Path source = directory.resolve(id);
        Path recovery = directory.resolveSibling("map-recovery").resolve("deletions").resolve(quarantineId);
        Path target = recovery.resolve(id);
        // A repeat call after a completed move returns quietly: the target exists and the source
        // is gone.
        if (Files.exists(target) && !Files.exists(source)) return;
        if (!Files.isDirectory(source)) {
            throw new IOException("Map metadata directory is missing: " + source);
        }
        // An existing target while the source is still present is treated as a conflict, not
        // merged.
        if (Files.exists(target)) {
            throw new IOException("Map deletion quarantine already exists: " + target);
        }
        DurableFiles.createDirectories(recovery);
        try {
            // Falls back to a plain move where the file system cannot move atomically.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target);
        }
        // Both parent directories are forced afterwards so the removal and the arrival are made
        // durable.
        DurableFiles.forceDirectory(directory);
        DurableFiles.forceDirectory(recovery);
    }

    /**
     * Applies no ID format check and only tests for a directory.
     */
    public boolean metadataDirectoryExists(String id) {
        return Files.isDirectory(directory.resolve(id));
    }

    public boolean deletionQuarantineExists(String id, String quarantineId) {
        // A malformed quarantine ID yields false rather than an exception.
        if (quarantineId == null || !quarantineId.matches("[a-f0-9-]+")) return false;
        return Files.isDirectory(directory.resolveSibling("map-recovery").resolve("deletions")
                .resolve(quarantineId).resolve(id));
    }

    /**
     * Silently does nothing for a malformed quarantine ID or a missing target. Only the <id>
     * subtree is removed, and the <quarantineId> directory stays.
     */
    public void removeDeletionQuarantine(String id, String quarantineId) throws IOException {
        requireWritable();
        if (quarantineId == null || !quarantineId.matches("[a-f0-9-]+")) return;
        Path target = directory.resolveSibling("map-recovery").resolve("deletions")
                .resolve(quarantineId).resolve(id);
        if (!Files.exists(target)) return;
        try (Stream<Path> paths = Files.walk(target)) {
            // Reverse path order deletes children before their parents, so each directory is empty
            // when its turn comes.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Throws IllegalArgumentException when the path is not a regular file, whichever filename was
     * asked for.
     */
    private MapDefinition readMap(Path mapDirectory, String filename) throws IOException {
        Path mapFile = mapDirectory.resolve(filename);
        if (!Files.isRegularFile(mapFile)) {
            throw new IllegalArgumentException("Missing map.json");
        }
        JsonObject json = StrictJson.read(mapFile, 32 * 1024 * 1024);
        // Read-only stores accept only schema 9 with a positive artifactRevision and bind without
        // migration; anything older needs a writable store.
        if (readOnly && (StrictJson.integer(json, "schemaVersion") != 9L
                || StrictJson.integer(json, "artifactRevision") <= 0)) {
            throw new IOException("Installed metadata requires migration");
        }
        MapDefinition map = readOnly ? GSON.fromJson(json, MapDefinition.class) : migrate(json);
        String directoryId = mapDirectory.getFileName().toString();
        // The ID inside the file must equal the directory name, and loadAll records a mismatch as
        // a problem for that file.
        if (!directoryId.equals(map.id())) {
            throw new IllegalArgumentException("Map ID '" + map.id()
                    + "' does not match directory '" + directoryId + "'");
        }
        return map;
    }
}
