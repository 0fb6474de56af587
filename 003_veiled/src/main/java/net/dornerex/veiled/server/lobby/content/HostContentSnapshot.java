/*
 * Captures, on the server thread, a digest for each entry of a fixed set of registries, along with
 * several other things: which mod claims each entry, each mod's version or declared behavior
 * string, and the readers for embedded item data. capture first gathers every provider claim, then
 * walks the static registries, items and blocks, then the supported world and reloadable data
 * registries. Each entry is hashed together with its key, from either a text description or sorted
 * JSON. The immutable result is later compared against a release's content requirements by
 * LobbyContentCompatibility, or against another snapshot by sameCapabilitiesAs.
 */
package net.dornerex.veiled.server.lobby.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.release.LobbyContentRequirements;
import net.dornerex.veiled.item.VeiledItems;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public record HostContentSnapshot(
        Map<EntryKey, Definition> definitions,
        Map<String, String> providers,
        Map<String, EmbeddedData> embeddedData,
        String acousticSemantics, String navigationSemantics) {
    /**
     * registry is the registry path, such as "block", and id is the full namespaced id, so a
     * vanilla stone block is ("block", "minecraft:stone").
     */
    public record EntryKey(String registry, String id) {}
    /**
     * provider is empty for an unclaimed minecraft entry and null for an unclaimed entry in any
     * other namespace. dependencies is only filled for items. blockStates is only set for blocks;
     * the three-argument constructor leaves it null.
     */
    public record Definition(
            String digest,
            String provider,
            Set<EntryKey> dependencies,
            BlockStates blockStates) {
        /**
         * digest must be non-null. Set.copyOf makes dependencies immutable and rejects a null set
         * or null elements.
         */
        public Definition {
            Objects.requireNonNull(digest);
            dependencies = Set.copyOf(dependencies);
        }

        public Definition(String digest, String provider, Set<EntryKey> dependencies) {
            this(digest, provider, dependencies, null);
        }
    }
    /**
     * Describes a block's state layout: the default value name per property, every allowed value
     * name per property, and, for each state holding a fluid, that state's full property map
     * mapped to the fluid's key.
     */
    public record BlockStates(
            Map<String, String> defaults,
            Map<String, Set<String>> properties,
            Map<Map<String, String>, EntryKey> fluids) {
        /**
         * Copies deeply, including the maps used as keys in fluids, so no key can change after it
         * is hashed and the record compares by value.
         */
        public BlockStates {
            defaults = Map.copyOf(defaults);
            properties = properties.entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey,
                            property -> Set.copyOf(property.getValue())));
            fluids = fluids.entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(entry -> Map.copyOf(entry.getKey()),
                            Map.Entry::getValue));
        }
    }
    /**
     * sameCapabilitiesAs compares only provider here, never reader.
     */
    public record EmbeddedData(String provider, LobbyContentProvider.EmbeddedDataReader reader) {}

    /**
     * Map.copyOf makes the maps immutable and rejects null keys or values; the two semantics
     * labels must be non-null.
     */
    public HostContentSnapshot {
        definitions = Map.copyOf(definitions);
        providers = Map.copyOf(providers);
        embeddedData = Map.copyOf(embeddedData);
        Objects.requireNonNull(acousticSemantics);
        Objects.requireNonNull(navigationSemantics);
    }

    public static HostContentSnapshot capture(MinecraftServer server) {
        // Registries and server.registryAccess are read below, so calls from any other thread are
        // rejected with IllegalStateException.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Capture lobby content on the server thread");
        }
        FabricLoader loader = FabricLoader.getInstance();

        Map<String, String> providers = new HashMap<>();
        Map<EntryKey, String> entryProviders = new HashMap<>();
        Map<String, EmbeddedData> embeddedData = new HashMap<>();
        // Each mod gets one provider string: "behavior:" plus the metadata value stored under the
        // entrypoint key when present, otherwise "version:" plus its friendly version, e.g.
        // "version:1.4".
        for (ModContainer mod : loader.getAllMods()) {
            ModMetadata metadata = mod.getMetadata();
            CustomValue declaration = metadata.getCustomValue(LobbyContentProvider.ENTRYPOINT);
            providers.put(metadata.getId(), declaration == null
                    ? "version:" + metadata.getVersion().getFriendlyString()
                    : "behavior:" + declaration.getAsString());
        }
        // The mod's own blocks, items flagged by VeiledItems.kind and three data component types
        // are claimed as "veiled" before any extension runs. An extension from another mod id that
        // lists any of them therefore hits the duplicate-claim exception below.
        String shared = "veiled";
        for (String id : List.of("room_border", "lantern")) {
            entryProviders.put(new EntryKey("block", "veiled:" + id), shared);
        }
        entryProviders.put(new EntryKey("item", "veiled:room_border"), shared);
        BuiltInRegistries.ITEM.entrySet().forEach(item -> {
            if (VeiledItems.kind(item.getValue()) != null) {
                entryProviders.put(new EntryKey("item", item.getKey().identifier().toString()), shared);
            }
        });
        for (String id : List.of("item_definition", "item_instance", "item_revision")) {
            entryProviders.put(new EntryKey("data_component_type", "veiled:" + id), shared);
        }
        // The item definition component must be a string tag, and its value is reported as a
        // required item id. The instance and revision readers below only check the tag type
        // (string and long) and report nothing.
        embeddedData.put("veiled:item_definition", new EmbeddedData(shared, (tag, references) -> {
            if (!(tag instanceof StringTag asset)) {
                throw new IOException("Invalid Veiled item definition");
            }
            references.require("item", asset.value());
        }));
        embeddedData.put("veiled:item_instance", new EmbeddedData(shared, (tag, references) -> {
            if (!(tag instanceof StringTag)) {
                throw new IOException("Invalid Veiled item instance");
            }
        }));
        embeddedData.put("veiled:item_revision", new EmbeddedData(shared, (tag, references) -> {
            if (!(tag instanceof LongTag)) {
                throw new IOException("Invalid Veiled item revision");
            }
        }));
        // A registry entry listed again by the same mod id is accepted; one already held by a
        // different mod id aborts the whole capture.
        for (EntrypointContainer<LobbyContentProvider> container : loader.getEntrypointContainers(
                LobbyContentProvider.ENTRYPOINT, LobbyContentProvider.class)) {
            String provider = container.getProvider().getMetadata().getId();
            LobbyContentProvider extension = container.getEntrypoint();
            extension.registryEntries().forEach((registry, ids) -> ids.forEach(id -> {
                EntryKey key = new EntryKey(registry, id);
                String previous = entryProviders.putIfAbsent(key, provider);
                if (previous != null && !previous.equals(provider)) {
                    throw new IllegalStateException("Several map content providers claim " + key);
                }
            }));
            extension.embeddedData().forEach((key, reader) -> {
                // Embedded data keys are stricter: any second claim throws, even from the same
                // provider, so the three built-in keys above can never be claimed by an extension.
                if (embeddedData.putIfAbsent(key, new EmbeddedData(provider, reader)) != null) {
                    throw new IllegalStateException("Several map content providers claim embedded data " + key);
                }
            });
        }

        // Definitions are built only after all claims are gathered, because provider looks each
        // key up at construction time.
        Map<EntryKey, Definition> definitions = new HashMap<>();
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.FLUID,
                BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.POINT_OF_INTEREST_TYPE,
                BuiltInRegistries.POTION, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.PARTICLE_TYPE,
                BuiltInRegistries.VILLAGER_PROFESSION, BuiltInRegistries.VILLAGER_TYPE,
                BuiltInRegistries.STRUCTURE_PIECE, BuiltInRegistries.MEMORY_MODULE_TYPE)) {
            // For these registries only the value's class name is hashed. A hidden class yields an
            // empty description, so its digest depends on the key alone.
            captureRegistry(definitions, entryProviders, registry,
                    value -> value.getClass().isHidden() ? "" : value.getClass().getName(), value -> Set.of());
        }
        // Entity types hash these fields joined by "|": description id, width and height, eye
        // height, fixed flag, serializability and fire immunity.
        captureRegistry(definitions, entryProviders, BuiltInRegistries.ENTITY_TYPE, type ->
                type.getDescriptionId() + "|" + type.getWidth() + "|" + type.getHeight() + "|"
                        + type.getDimensions().eyeHeight() + "|" + type.getDimensions().fixed() + "|"
                        + type.canSerialize() + "|" + type.fireImmune(), value -> Set.of());
        captureRegistry(definitions, entryProviders, BuiltInRegistries.ATTRIBUTE, attribute ->
                attribute.getClass().getName() + "|" + attribute.getDefaultValue() + "|"
                        + attribute.isClientSyncable(), value -> Set.of());
        captureRegistry(definitions, entryProviders, BuiltInRegistries.MOB_EFFECT, effect ->
                effect.getClass().getName() + "|" + effect.getColor() + "|" + effect.isInstantaneous(),
                value -> Set.of());

        RegistryAccess.Frozen registries = server.registryAccess();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        // Items hash their class name plus the sorted JSON of their default components. If
        // encoding fails, the description is null and captureRegistry skips the item, so a later
        // comparison reports it as missing. Dependencies are the data_component_type keys of those
        // components.
        captureRegistry(definitions, entryProviders, BuiltInRegistries.ITEM, item ->
                DataComponentMap.CODEC.encodeStart(ops, item.components()).result()
                        .map(json -> item.getClass().getName() + "\n" + sortedJson(json))
                        .orElse(null),
                item -> item.components().keySet().stream()
                        .map(type -> new EntryKey("data_component_type",
                                BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString()))
                        .collect(Collectors.toUnmodifiableSet()));
        // Blocks are looped directly rather than through captureRegistry because each definition
        // also carries its BlockStates.
        for (var block : BuiltInRegistries.BLOCK.entrySet()) {
            EntryKey key = new EntryKey("block", block.getKey().identifier().toString());
            definitions.put(key, new Definition(digest(key,
                blockDescription(block.getValue())),
                provider(key, entryProviders), Set.of(), blockStates(block.getValue())));
        }
        // Only registries whose path supportsRegistry accepts are captured. World registries
        // encode with the frozen registry access, while reloadable ones use their own lookup and
        // ops, so references resolve against the matching registries.
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.WORLD_REGISTRIES) {
            if (!LobbyContentRequirements.supportsRegistry(data.key().identifier().getPath())) {
                continue;
            }
            captureDataRegistry(definitions, entryProviders, registries, ops, data);
        }
        HolderLookup.Provider reloadableRegistries = server.reloadableRegistries().lookup();
        RegistryOps<JsonElement> reloadableOps = RegistryOps.create(JsonOps.INSTANCE, reloadableRegistries);
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.RELOADABLE_REGISTRIES) {
            if (!LobbyContentRequirements.supportsRegistry(data.key().identifier().getPath())) {
                continue;
            }
            captureDataRegistry(definitions, entryProviders, reloadableRegistries, reloadableOps, data);
        }
        // Both semantics labels are constants and are compared verbatim against the labels a
        // release requires.
        return new HostContentSnapshot(definitions, providers, embeddedData,
                "acoustic-topology-v1", "navigation-movement-v1");
    }

    /**
     * Shared loop for the static registries: each entry is keyed by registry path and full id,
     * entries with a null description are skipped, and the rest store digest, claimant and
     * dependencies.
     */
    private static <T> void captureRegistry(Map<EntryKey, Definition> definitions, Map<EntryKey, String> providers,
                                            Registry<T> registry, Function<T, String> description,
                                            Function<T, Set<EntryKey>> dependencies) {
        String registryPath = registry.key().identifier().getPath();
        for (Map.Entry<ResourceKey<T>, T> entry : registry.entrySet()) {
            EntryKey key = new EntryKey(registryPath, entry.getKey().identifier().toString());
            String encoded = description.apply(entry.getValue());
            if (encoded == null) {
                continue;
            }
            definitions.put(key, new Definition(digest(key, encoded), provider(key, providers),
                    dependencies.apply(entry.getValue())));
        }
    }

    /** An unclaimed vanilla entry has an empty provider; otherwise null signals an unknown provider. */
    private static String provider(EntryKey key, Map<EntryKey, String> providers) {
        // Worked cases: block minecraft:stone unclaimed gives "", block veiled:lantern gives
        // "veiled", and an unclaimed id in any other namespace gives null. require and compare
        // both treat that null as unresolved.
        String provider = providers.get(key);
        return provider == null && key.id().startsWith("minecraft:") ? "" : provider;
    }

    private static String digest(EntryKey key, String encoded) {
        // The key is hashed along with the description, separated by newlines, so two entries with
        // identical descriptions still get different digests.
        return PackageHashes.sha256((key.registry() + "\n" + key.id() + "\n" + encoded).getBytes(StandardCharsets.UTF_8));
    }

    private static <T> void captureDataRegistry(Map<EntryKey, Definition> definitions,
                                         Map<EntryKey, String> providers,
                                         HolderLookup.Provider registries,
                                         RegistryOps<JsonElement> ops,
                                         RegistryDataLoader.RegistryData<T> data) {
        String registryPath = data.key().identifier().getPath();
        // Each element is encoded with its registry's element codec. Elements that fail to encode
        // are left out silently instead of aborting the capture.
        registries.lookupOrThrow(data.key()).listElements().forEach(entry -> {
            EntryKey key = new EntryKey(registryPath, entry.key().identifier().toString());
            data.elementCodec().encodeStart(ops, entry.value()).result()
                    .ifPresent(encoded -> definitions.put(key,
                            new Definition(digest(key, sortedJson(encoded).toString()),
                                    provider(key, providers), Set.of())));
        });
    }

    /**
     * Example: a property named lit with values true and false yields "lit=false,true". Value
     * names are sorted so the string is independent of the property's value order.
     */
    private static <T extends Comparable<T>> String propertyDefinition(Property<T> property) {
        return property.getName() + "=" + property.getPossibleValues().stream()
                .map(property::getName).sorted().collect(Collectors.joining(","));
    }

    /**
     * The description has four newline-separated parts: class name, default state, the sorted
     * property definitions joined by ";", and one sorted line per state. Each state line holds
     * occlusion, light emission, air, solid render, large collision, block entity and the fluid
     * key. Sorting keeps the text independent of enumeration order.
     */
    private static String blockDescription(Block block) {
        String properties = block.getStateDefinition().getProperties().stream()
                .map(HostContentSnapshot::propertyDefinition).sorted()
                .collect(Collectors.joining(";"));
        String states = block.getStateDefinition().getPossibleStates().stream()
                .map(state -> state + "|" + state.canOcclude() + "|" + state.getLightEmission()
                        + "|" + state.isAir() + "|" + state.isSolidRender() + "|"
                        + state.hasLargeCollisionShape() + "|" + state.hasBlockEntity() + "|"
                        + BuiltInRegistries.FLUID.getKey(state.getFluidState().getType()))
                .sorted().collect(Collectors.joining("\n"));
        return block.getClass().getName() + "\n" + block.defaultBlockState() + "\n" + properties + "\n" + states;
    }

    /**
     * Only states whose fluid state is non-empty enter fluids, so a block that never holds a fluid
     * gets an empty map.
     */
    private static BlockStates blockStates(Block block) {
        Map<String, Set<String>> properties = new HashMap<>();
        for (Property<?> property : block.getStateDefinition().getProperties()) {
            properties.put(property.getName(), values(property));
        }
        Map<Map<String, String>, EntryKey> fluids = new HashMap<>();
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                fluids.put(values(state), new EntryKey("fluid",
                        BuiltInRegistries.FLUID.getKey(fluid.getType()).toString()));
            }
        }
        return new BlockStates(values(block.defaultBlockState()), properties, fluids);
    }

    /**
     * Maps each property name to this state's value name, e.g. {"lit": "true"} for a lit state.
     */
    private static Map<String, String> values(BlockState state) {
        return state.getValues().collect(Collectors.toUnmodifiableMap(
                value -> value.property().getName(), Property.Value::valueName));
    }

    /**
     * Collects the name of every allowed value as an unordered set.
     */
    private static <T extends Comparable<T>> Set<String> values(Property<T> property) {
        return property.getPossibleValues().stream()
                .map(property::getName).collect(Collectors.toUnmodifiableSet());
    }

    /** Sorts the keys of JSON objects recursively, for a stable encoding. */
    private static JsonElement sortedJson(JsonElement value) {
        if (value instanceof JsonObject object) {
            JsonObject sorted = new JsonObject();
            // TreeMap orders keys by natural String order at every depth, e.g.
            // {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
            new TreeMap<>(object.asMap()).forEach((key, child) -> sorted.add(key, sortedJson(child)));
            return sorted;
        }
        // Array elements keep their order, since order is part of the value; primitives and nulls
        // fall through unchanged.
        if (value instanceof JsonArray array) {
            JsonArray sorted = new JsonArray(array.size());
            array.forEach(child -> sorted.add(sortedJson(child)));
            return sorted;
        }
        return value;
    }

    /**
     * An empty provider counts as resolved here. Both an absent entry and a null provider are
     * reported as IOException.
     */
    public Definition require(EntryKey key) throws IOException {
        Definition definition = definitions.get(key);
        if (definition == null) {
            throw new IOException("Missing lobby content entry " + key);
        }
        if (definition.provider() == null) {
            throw new IOException("Unresolved lobby content provider for " + key);
        }
        return definition;
    }

    /**
     * Definition equality covers digest, provider, dependencies and block states. Embedded data
     * compares only key sets and providers, because readers are functions. The get on other cannot
     * return null, because the key sets were found equal first and && short-circuits.
     */
    public boolean sameCapabilitiesAs(HostContentSnapshot other) {
        return definitions.equals(other.definitions)
                && providers.equals(other.providers)
                && acousticSemantics.equals(other.acousticSemantics)
                && navigationSemantics.equals(other.navigationSemantics)
                && embeddedData.keySet().equals(other.embeddedData.keySet())
                && embeddedData.entrySet().stream().allMatch(data -> data.getValue().provider()
                .equals(other.embeddedData.get(data.getKey()).provider()));
    }
}
