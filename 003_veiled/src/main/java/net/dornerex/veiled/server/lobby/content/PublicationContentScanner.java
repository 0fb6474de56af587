/*
 * Walks the dimension folders of an authoring template and a runtime lobby template. It checks
 * each file and each decoded chunk against package size and count limits, and turns every registry
 * ID found in the stored NBT into a requirement resolved against a HostContentSnapshot. scan
 * drives scanDimension, which sends region folders through LobbyRegionReader into scanChunk and
 * sends the data folder to scanSavedData; both feed the recursive scanPayload/scanValue walk,
 * which ends in require and requireProvider. The requirement maps and the counters are shared by
 * every step and never reset, so limits add up over both templates and over repeated scan calls.
 * Any unexpected file, field shape or unresolved ID stops the scan with an IOException.
 */
package net.dornerex.veiled.server.lobby.content;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageLimits;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements;
import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements.ProviderRequirement;
import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements.RegistryRequirement;
import net.dornerex.veiled.infrastructure.world.storage.CancellationInputStream;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot.BlockStates;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot.Definition;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot.EmbeddedData;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot.EntryKey;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtAccounterException;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.ReportedNbtException;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class PublicationContentScanner {
    /**
     * Lists the subfolders a dimension may contain besides data; directory is the exact folder
     * name on disk, and the kind decides how scanChunk reads each chunk.
     */
    private enum RegionKind {
        TERRAIN("region"),
        ENTITIES("entities"),
        POINTS_OF_INTEREST("poi");

        private final String directory;

        RegionKind(String directory) {
            this.directory = directory;
        }

        /**
         * Any folder name other than region, entities or poi fails the scan instead of being
         * skipped; scanDimension handles data before calling this.
         */
        static RegionKind named(String name) throws IOException {
            for (RegionKind value : values()) {
                if (value.directory.equals(name)) {
                    return value;
                }
            }
            throw new IOException("Unknown dimension content directory " + name);
        }
    }
    /**
     * Counts files across both templates and every folder, because filesScanned is never reset.
     */
    private static final int MAX_FILES = PackageLimits.DEFAULT.maximumFiles();
    /**
     * Like MAX_FILES, this caps the total over every region file of both templates, not a single
     * dimension.
     */
    private static final int MAX_CHUNKS = 100000;
    /**
     * Saved-data paths, relative to the data folder, that are counted against the limits but are
     * neither resolved against the host nor parsed.
     */
    private static final Set<String> VANILLA_DIMENSION_STATE = Set.of("minecraft/chunk_tickets.dat", "minecraft/raids.dat", "minecraft/world_border.dat");
    /**
     * Values under these field names are never walked generically; scanPayload hands them to
     * scanEmbedded, which accepts them when empty and otherwise needs a matching embedded-data
     * reader.
     */
    private static final Set<String> OPAQUE_FIELDS = Set.of("custom_data", "PublicBukkitValues", "ForgeCaps", "ForgeData", "fabric:attachments", "neoforge:attachments");
    /**
     * Strings directly under these fields, or in lists under them, are free text, so scanValue
     * does not treat them as content IDs even when they look like one.
     */
    private static final Set<String> STRUCTURAL_TEXT = Set.of("CustomName", "custom_name", "name", "Name", "author", "title", "pages", "messages", "filtered_messages", "text", "Tags");
    private final HostContentSnapshot host;
    private final IoCancellation cancellation;
    /**
     * Maps a bare ID to every registry key that uses it in the host snapshot, so a string found
     * without registry context can require all the registries that define it.
     */
    private final Map<String, List<EntryKey>> entriesById = new HashMap<>();
    /**
     * Keyed by registry:id. The TreeMap keeps the output sorted no matter the scan order, and
     * require caps it at 16384 entries.
     */
    private final Map<String, RegistryRequirement> entries = new TreeMap<>();
    /**
     * Keyed by provider name, sorted for stable output and capped at 1024 by requireProvider.
     */
    private final Map<String, ProviderRequirement> providers = new TreeMap<>();
    private int filesScanned;
    private int chunksScanned;
    /**
     * Counts only TERRAIN chunks; scanDimension compares it before and after a dimension to demand
     * at least one stored terrain chunk.
     */
    private int terrainChunksScanned;
    /**
     * Total on-disk size of accounted files, capped by maximumExpandedBytes in accountFile.
     */
    private long scannedBytes;
    /**
     * Total decoded chunk size reported by the region reader, capped by the same expanded-bytes
     * limit in scanChunk.
     */
    private long decodedBytes;

    public PublicationContentScanner(HostContentSnapshot host, IoCancellation cancellation) {
        this.host = host;
        this.cancellation = cancellation;
        // Groups the host's definition keys by bare ID; a block and an item with the same ID both
        // end up in one list.
        host.definitions().keySet().forEach(key -> entriesById.computeIfAbsent(key.id(), ignored -> new ArrayList<>()).add(key));
    }

    /**
     * Scans the authoring template first, then the runtime one; each must hold a dimension folder
     * with stored terrain. The result uses format version 1, takes the sorted map values as
     * copies, and passes through the host's acoustic and navigation semantics.
     */
    public LobbyContentRequirements scan(Path authoringTemplate, Path runtimeTemplate) throws IOException {
        scanDimension(authoringTemplate.resolve("dimension"));
        scanDimension(runtimeTemplate.resolve("dimension"));
        return new LobbyContentRequirements(1, List.copyOf(entries.values()), List.copyOf(providers.values()), this.host.acousticSemantics(),
                this.host.navigationSemantics());
    }

    private void scanDimension(Path dimension) throws IOException {
        // Rejected up front, before any other folder is read, so a template missing terrain fails
        // fast.
        if (!Files.isDirectory(dimension.resolve("region"), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Lobby template has no terrain region directory " + dimension);
        }
        // The counter is cumulative, so this snapshot lets the final check count only this
        // dimension's terrain chunks.
        int previousTerrainChunks = this.terrainChunksScanned;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dimension)) {
            for (Path folder : paths) {
                this.cancellation.check();
                // Loose files in the dimension folder are rejected; NOFOLLOW_LINKS also makes a
                // symlinked directory fail this check.
                if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Unknown dimension content file " + folder);
                }
                String name = folder.getFileName().toString();
                if (name.equals("data")) {
                    scanSavedData(folder);
                    continue;
                }
                scanFolder(folder, RegionKind.named(name));
            }
        }
        if (this.terrainChunksScanned == previousTerrainChunks) {
            throw new IOException("Lobby template has no stored terrain " + dimension);
        }
    }

    /**
     * Lists the folder once, sorting names into region files and external chunk files by
     * LobbyRegionReader's patterns, and fails on any other name. The external set is passed to
     * every region read, and whatever is still in it afterwards fails the folder as unattributed.
     */
    private void scanFolder(Path folder, RegionKind kind) throws IOException {
        Set<Path> external = new HashSet<>();
        List<Path> regions = new ArrayList<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(folder)) {
            for (Path file : paths) {
                this.cancellation.check();
                // Each file is counted and size-checked before its name is examined, so even a
                // rejected name counts toward the limits.
                accountFile(file);
                String name = file.getFileName().toString();
                if (LobbyRegionReader.REGION.matcher(name).matches()) {
                    regions.add(file);
                } else if (LobbyRegionReader.EXTERNAL.matcher(name).matches()) {
                    external.add(file);
                } else {
                    throw new IOException("Unknown lobby region content " + file);
                }
            }
        }
        for (Path region : regions) {
            try {
                // The callback binds the folder's kind, so every chunk from this folder is read
                // with the same layout rules.
                LobbyRegionReader.scan(region, external, this.cancellation, (chunk, bytes) -> scanChunk(kind, chunk, bytes));
            } catch (IOException incomplete) {
                // Rewraps the error with the region path and keeps the cause.
                throw new IOException("Could not establish lobby content for " + region + ": " + incomplete.getMessage(), incomplete);
            }
        }
        if (!external.isEmpty()) {
            throw new IOException("Unattributed external region chunks in " + folder);
        }
    }

    private void scanSavedData(Path folder) throws IOException {
        // Depth 8 bounds the walk; the check below makes the bound strict.
        try (Stream<Path> paths = Files.walk(folder, 8)) {
            for (Path file : (Iterable<Path>)paths::iterator) {
                this.cancellation.check();
                if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                    // Files.walk lists a directory at depth 8 but does not enter it, so a path
                    // like data/a/b/c/d/e/f/g/h could hide deeper files. It fails instead of being
                    // silently cut short.
                    if (folder.relativize(file).getNameCount() == 8) {
                        throw new IOException("Dimension saved data nesting limit");
                    }
                    continue;
                }
                // Only files reach here, so directories never count toward MAX_FILES; accountFile
                // also rejects symlinks and other non-regular files.
                accountFile(file);
                String name = PackagePaths.relative(folder, file);
                if (VANILLA_DIMENSION_STATE.contains(name)) {
                    continue;
                }
                // Saved data is looked up under a saved_data/ prefix, kept apart from the field
                // and component names used elsewhere as embedded-data keys.
                String key = "saved_data/" + name;
                if (!this.host.embeddedData().containsKey(key)) {
                    throw new IOException("Unresolved lobby saved data " + name);
                }
                try (CancellationInputStream input = new CancellationInputStream(Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS), this.cancellation::check)) {
                    // Reads compressed NBT with a budget of 2097152 bytes and 64 levels of
                    // nesting, checking cancellation as the stream is read.
                    scanEmbedded(key, NbtIo.readCompressed(input, new NbtAccounter(2097152L, 64)));
                } catch (NbtAccounterException | ReportedNbtException invalid) {
                    throw new IOException("Invalid or oversized lobby saved data " + name, invalid);
                }
            }
        } catch (UncheckedIOException unreadable) {
            throw unreadable.getCause();
        }
    }

    /**
     * The count goes up before the check, so the file that passes MAX_FILES is the one reported. A
     * directory, link or device fails with the same message. Size is checked per file and against
     * the running total.
     */
    private void accountFile(Path file) throws IOException {
        this.filesScanned++;
        if (this.filesScanned > MAX_FILES || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Lobby storage file limit or invalid file " + file);
        }
        long size = Files.size(file);
        this.scannedBytes += size;
        if (size > PackageLimits.DEFAULT.maximumFileBytes() || this.scannedBytes > PackageLimits.DEFAULT.maximumExpandedBytes()) {
            throw new IOException("Lobby storage byte limit " + file);
        }
    }

    /**
     * Bytes and the chunk count are added before the check, so a limit is passed by at most the
     * current chunk. DataVersion must equal the running game's exactly; an older or newer chunk
     * fails rather than being upgraded.
     */
    private void scanChunk(RegionKind kind, CompoundTag chunk, long bytes) throws IOException {
        this.decodedBytes += bytes;
        int version = SharedConstants.getCurrentVersion().dataVersion().version();
        this.chunksScanned++;
        if (this.chunksScanned > MAX_CHUNKS || this.decodedBytes > PackageLimits.DEFAULT.maximumExpandedBytes() || NbtUtils.getDataVersion(chunk) != version) {
            throw new IOException("Lobby region exceeds chunk limit or needs a current publication");
        }
        switch (kind) {
            case TERRAIN -> {
                scanTerrain(chunk);
                // Counted only after scanTerrain succeeds, so a chunk that fails does not count as
                // stored terrain.
                this.terrainChunksScanned++;
            }
            case ENTITIES -> {
                // Entity chunks hold typed entities in an Entities list; the chunk's other fields
                // get the generic walk.
                scanContents(list(chunk, "Entities"), "entity_type");
                scanPayload(chunk, Set.of("Entities"));
            }
            case POINTS_OF_INTEREST -> {
                // POI layout: a Sections compound keyed by section, each with a Records list whose
                // entries name a point_of_interest_type in type.
                CompoundTag sections = compound(chunk, "Sections");
                for (String section : sections.keySet()) {
                    CompoundTag data = compound(sections, section);
                    for (Tag record : list(data, "Records")) {
                        CompoundTag point = compound(record);
                        require("point_of_interest_type", string(point, "type"));
                        scanPayload(point, Set.of("type"));
                    }
                    scanPayload(data, Set.of("Records"));
                }
                scanPayload(chunk, Set.of("Sections"));
            }
        }
    }

    private void scanTerrain(CompoundTag chunk) throws IOException {
        // Each section's block-state palette may hold up to 4096 entries, one per block of a
        // 16x16x16 section, and the biome palette up to 64, one per 4x4x4 cell. A missing
        // container stands for air or plains, and those are still required from the host.
        for (Tag entry : list(chunk, "sections")) {
            CompoundTag section = compound(entry);
            if (section.contains("block_states")) {
                for (Tag state : palette(compound(section, "block_states"), 4096)) {
                    scanBlockState(state);
                }
            } else {
                scanBlockState(StringTag.valueOf("minecraft:air"));
            }
            if (section.contains("biomes")) {
                for (Tag biome : palette(compound(section, "biomes"), 64)) {
                    // Only string biome IDs are accepted; an inline compound biome fails.
                    if (biome instanceof StringTag id) {
                        require("worldgen/biome", id.value());
                    } else {
                        throw new IOException("Unsupported inline biome");
                    }
                }
            } else {
                require("worldgen/biome", "minecraft:plains");
            }
            scanPayload(section, Set.of("block_states", "biomes"));
        }
        // Tick entries name their block or fluid in field i.
        for (Tag tick : list(chunk, "block_ticks")) {
            require("block", string(compound(tick), "i"));
        }
        for (Tag tick : list(chunk, "fluid_ticks")) {
            require("fluid", string(compound(tick), "i"));
        }
        scanContents(list(chunk, "entities"), "entity_type");
        scanContents(list(chunk, "block_entities"), "block_entity_type");
        // Both starts and References name structures, but only starts carry pieces; for example, a
        // References key minecraft:village_plains requires just worldgen/structure
        // minecraft:village_plains.
        if (chunk.contains("structures")) {
            CompoundTag structures = compound(chunk, "structures");
            for (String field : List.of("starts", "References")) {
                if (!structures.contains(field)) {
                    continue;
                }
                CompoundTag records = compound(structures, field);
                for (String structure : records.keySet()) {
                    require("worldgen/structure", structure);
                    if (!field.equals("starts")) {
                        continue;
                    }
                    CompoundTag start = compound(records, structure);
                    for (Tag piece : list(start, "Children")) {
                        CompoundTag payload = compound(piece);
                        require("worldgen/structure_piece", string(payload, "id"));
                        scanPayload(payload, Set.of("id"));
                    }
                    scanPayload(start, Set.of("id", "Children"));
                }
            }
            scanPayload(structures, Set.of("starts", "References"));
        }
        // Every other top-level field, such as Heightmaps or custom mod keys, goes through the
        // generic walk; Status is skipped.
        scanPayload(chunk, Set.of("sections", "block_ticks", "fluid_ticks", "entities", "block_entities", "structures", "Status"));
    }

    /**
     * Accepts either a bare ID string or a compound with only id and optional properties. An ID
     * such as oak_log becomes minecraft:oak_log. Properties are checked against the host's allowed
     * values, then merged over the defaults so the fluid lookup sees a full state.
     */
    private void scanBlockState(Tag tag) throws IOException {
        String block;
        CompoundTag properties = null;
        if (tag instanceof StringTag id) {
            block = id(id.value());
        } else {
            CompoundTag state = compound(tag);
            block = id(string(state, "id"));
            if (state.contains("properties")) {
                properties = compound(state, "properties");
            }
            if (state.keySet().stream().anyMatch(key -> !key.equals("id") && !key.equals("properties"))) {
                throw new IOException("Unknown block state field for " + block);
            }
        }
        require("block", block);
        BlockStates states = this.host.require(new EntryKey("block", block)).blockStates();
        // A block with no state information in the host is allowed only when no properties are
        // given.
        if (states == null && properties == null) {
            return;
        }
        if (states == null) {
            throw new IOException("Block state properties are unavailable for " + block);
        }
        // Works on a copy, so the host's default map is never changed. For example, defaults
        // {axis=y, waterlogged=false} with waterlogged=true become {axis=y, waterlogged=true}
        // before the fluids lookup.
        Map<String, String> values = new HashMap<>(states.defaults());
        if (properties != null) {
            for (String name : properties.keySet()) {
                String value = string(properties, name);
                if (!states.properties().getOrDefault(name, Set.of()).contains(value)) {
                    throw new IOException("Unknown property " + name + "=" + value + " for " + block);
                }
                values.put(name, value);
            }
        }
        EntryKey fluid = states.fluids().get(values);
        if (fluid != null) {
            require(fluid.registry(), fluid.id());
        }
    }

    /**
     * The palette must be non-empty and within limit, and the container may hold only palette and
     * data; the data array itself is not examined.
     */
    private static ListTag palette(CompoundTag container, int limit) throws IOException {
        ListTag palette = asList(container.get("palette"));
        if (palette.isEmpty() || palette.size() > limit || container.keySet().stream().anyMatch(key -> !key.equals("palette") && !key.equals("data"))) {
            throw new IOException("Invalid region palette");
        }
        return palette;
    }

    private void scanContents(ListTag list, String registry) throws IOException {
        for (Tag value : list) {
            scanTypedContent(compound(value), registry);
        }
    }

    /**
     * The ID is canonicalized and required first. Content with no provider has its remaining
     * fields walked here; provider content goes whole, id included, to the embedded reader keyed
     * registry/id, e.g. entity_type/mymod:golem.
     */
    private void scanTypedContent(CompoundTag content, String registry) throws IOException {
        String id = id(string(content, "id"));
        require(registry, id);
        Definition definition = this.host.require(new EntryKey(registry, id));
        if (definition.provider().isEmpty()) {
            scanPayload(content, Set.of("id"));
        } else {
            scanEmbedded(registry + "/" + id, content);
        }
    }

    /**
     * The field name decides the handling, and the specific names are matched before the opaque
     * and embedded-data check, so a field named components is always read as components. Anything
     * left gets the generic value walk.
     */
    private void scanPayload(CompoundTag content, Set<String> excluded) throws IOException {
        this.cancellation.check();
        for (String name : content.keySet()) {
            if (excluded.contains(name)) {
                continue;
            }
            Tag value = content.get(name);
            if (name.equals("Passengers")) {
                scanContents(asList(value), "entity_type");
            } else if (name.equals("attributes") && value instanceof ListTag attributes) {
                for (Tag attribute : attributes) {
                    require("attribute", string(compound(attribute), "id"));
                }
            } else if (name.equals("active_effects")) {
                for (Tag effect : asList(value)) {
                    require("mob_effect", string(compound(effect), "id"));
                }
            } else if (name.equals("LootTable")) {
                require("loot_table", string(content, name));
            } else if ((name.equals("entity") || name.equals("entity_data")) && value instanceof CompoundTag entity && entity.contains("id")) {
                scanTypedContent(entity, "entity_type");
            } else if ((name.equals("Item") || name.equals("item")) && value instanceof CompoundTag stack && stack.contains("id")) {
                scanStack(stack);
            } else if (name.equals("components")) {
                scanComponents(compound(value));
            } else if (OPAQUE_FIELDS.contains(name) || this.host.embeddedData().containsKey(name)) {
                scanEmbedded(name, value);
            } else {
                // A field name that passes validId is used as an ID and must be a known entry, and
                // every registry defining it is then required; a name that does not pass is
                // scanned as an ordinary field.
                if (LobbyContentRequirements.validId(name) && !requireKnownReferences(name)) {
                    throw new IOException("Unresolved embedded lobby content " + name);
                }
                scanValue(value, STRUCTURAL_TEXT.contains(name));
            }
        }
    }

    /**
     * A key with ! removes a component: only its type is required and there is no data to read, so
     * !lore requires minecraft:lore. Non-minecraft components and custom_data go to embedded
     * readers under their full component ID.
     */
    private void scanComponents(CompoundTag value) throws IOException {
        for (String key : value.keySet()) {
            String id = id(key.startsWith("!") ? key.substring(1) : key);
            require("data_component_type", id);
            if (key.startsWith("!")) {
                continue;
            }
            Tag data = value.get(key);
            if (!id.startsWith("minecraft:") || id.equals("minecraft:custom_data")) {
                scanEmbedded(id, data);
            } else if (id.equals("minecraft:block_entity_data")) {
                scanTypedContent(compound(data), "block_entity_type");
            } else if (id.equals("minecraft:entity_data")) {
                scanTypedContent(compound(data), "entity_type");
            } else {
                scanValue(data, false);
            }
        }
    }

    /**
     * Empty compounds and lists need no reader, so an empty custom_data passes even without a host
     * extension. Otherwise the provider is required before the reader runs, and the reader reports
     * the IDs it finds back through require.
     */
    private void scanEmbedded(String name, Tag data) throws IOException {
        if (data instanceof CompoundTag compound && compound.isEmpty()) {
            return;
        }
        if (data instanceof ListTag list && list.isEmpty()) {
            return;
        }
        EmbeddedData extension = this.host.embeddedData().get(name);
        if (extension == null) {
            throw new IOException("Unresolved embedded lobby content " + name);
        }
        requireProvider(extension.provider());
        extension.reader().scan(data, this::require);
    }

    /**
     * Guesses the shape of a compound: id with count or components and nothing else is an item
     * stack, id with properties is a block state, and anything else is walked as a payload.
     */
    private void scanValue(Tag value, boolean text) throws IOException {
        this.cancellation.check();
        if (value instanceof CompoundTag compound) {
            Optional<String> type = compound.getString("id");
            if (type.isPresent() && (compound.contains("count") || compound.contains("components")) && Set.of("id", "count", "components").containsAll(compound.keySet())) {
                scanStack(compound);
            } else if (type.isPresent() && compound.contains("properties")) {
                scanBlockState(compound);
            } else {
                scanPayload(compound, Set.of());
            }
        } else if (value instanceof ListTag list) {
            for (Tag entry : list) {
                scanValue(entry, text);
            }
        } else if (!text && value instanceof StringTag string && LobbyContentRequirements.validId(string.value())
                && !requireKnownReferences(string.value()) && !string.value().startsWith("minecraft:")) {
            throw new IOException("Unresolved lobby content reference " + string.value());
        }
    }

    private void scanStack(CompoundTag stack) throws IOException {
        require("item", string(stack, "id"));
        scanPayload(stack, Set.of("id"));
    }

    /**
     * Returns whether any registry defines the ID, and requires every such registry. For example,
     * an ID defined as both block and item adds both entries.
     */
    private boolean requireKnownReferences(String id) throws IOException {
        List<EntryKey> candidates = this.entriesById.get(id);
        if (candidates == null) {
            return false;
        }
        for (EntryKey entry : candidates) {
            require(entry.registry(), entry.id());
        }
        return true;
    }

    /**
     * Canonicalizes the ID and stops early on a known key, so repeats cost nothing and never reach
     * the limit. The entry is stored before its dependencies are visited, so a dependency cycle
     * ends at the containsKey check instead of recursing forever.
     */
    private void require(String registry, String rawId) throws IOException {
        String id = id(rawId);
        String key = registry + ":" + id;
        if (this.entries.containsKey(key)) {
            return;
        }
        Definition definition = this.host.require(new EntryKey(registry, id));
        if (this.entries.size() == 16384) {
            throw new IOException("Lobby content entry limit");
        }
        this.entries.put(key, new RegistryRequirement(registry, id, definition.digest()));
        // An empty provider marks content that needs no provider requirement.
        if (!definition.provider().isEmpty()) {
            requireProvider(definition.provider());
        }
        for (EntryKey dependency : definition.dependencies()) {
            require(dependency.registry(), dependency.id());
        }
    }

    /**
     * The provider must appear in the host's provider contracts. The 1024 cap applies only to new
     * providers, and putIfAbsent keeps the first requirement recorded.
     */
    private void requireProvider(String provider) throws IOException {
        String contract = this.host.providers().get(provider);
        if (contract == null) {
            throw new IOException("Missing lobby content provider " + provider);
        }
        if (!this.providers.containsKey(provider) && this.providers.size() == 1024) {
            throw new IOException("Lobby content provider limit");
        }
        this.providers.putIfAbsent(provider, new ProviderRequirement(provider, contract));
    }

    /**
     * A value without a colon gets the minecraft: namespace, so stone becomes minecraft:stone,
     * while mymod:thing stays as is; validation runs after the prefix is added.
     */
    private static String id(String value) throws IOException {
        String canonical = value.contains(":") ? value : "minecraft:" + value;
        if (!LobbyContentRequirements.validId(canonical)) {
            throw new IOException("Invalid lobby content ID " + value);
        }
        return canonical;
    }

    /**
     * A missing field and a non-string field both fail with the same message.
     */
    private static String string(CompoundTag value, String field) throws IOException {
        return value.getString(field).orElseThrow(() -> new IOException("Invalid content field " + field));
    }

    /**
     * An absent field reads as an empty list, but a present field that is not a list fails.
     */
    private static ListTag list(CompoundTag value, String field) throws IOException {
        return value.contains(field) ? asList(value.get(field)) : new ListTag();
    }

    private static ListTag asList(Tag value) throws IOException {
        if (value instanceof ListTag list) {
            return list;
        }
        throw new IOException("Expected embedded content list");
    }

    /**
     * An absent field gives null, which fails the instanceof check below and is reported as a
     * wrong shape.
     */
    private static CompoundTag compound(CompoundTag source, String field) throws IOException {
        return compound(source.get(field));
    }

    private static CompoundTag compound(Tag value) throws IOException {
        if (value instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Expected embedded content object");
    }
}
