package net.dornerex.veiled.hosting.catalogue.release;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

/**
 * Registry entries and content providers a published lobby uses, with the acoustic and
 * navigation semantics it was built for. Schema 1; at most 16,384 entries and 1,024 providers.
 * JSON keys are the component names.
 */
public record LobbyContentRequirements(
        int schema,
        List<RegistryRequirement> registryEntries,
        List<ProviderRequirement> providers,
        String acousticSemantics,
        String navigationSemantics) {

    /**
     * Data-driven registries whose entries a lobby may reference and so can be required. Built-in
     * registries are always captured by the host and need no entry here.
     */
    private static final Set<String> DATA_REGISTRIES = Set.of(
            "worldgen/biome", "worldgen/structure", "loot_table", "enchantment", "painting_variant",
            "banner_pattern", "jukebox_song", "trim_material", "trim_pattern", "instrument");

    public record RegistryRequirement(String registry, String id, String definitionDigest) {
        public RegistryRequirement {
            if (registry == null || !registry.matches("[a-z0-9_]+(/[a-z0-9_]+)*") || !validId(id)) {
                throw new IllegalArgumentException("Invalid registry requirement");
            }
            PackagePaths.requireHash(definitionDigest);
        }
    }

    public record ProviderRequirement(String providerId, String behaviorContract) {
        public ProviderRequirement {
            if (providerId == null || providerId.isBlank() || behaviorContract == null || behaviorContract.isBlank()) {
                throw new IllegalArgumentException("Invalid provider requirement");
            }
        }
    }

    public LobbyContentRequirements {
        registryEntries = List.copyOf(registryEntries);
        providers = List.copyOf(providers);
        Objects.requireNonNull(acousticSemantics);
        Objects.requireNonNull(navigationSemantics);
        if (schema != 1 || registryEntries.size() > 16_384 || providers.size() > 1_024) {
            throw new IllegalArgumentException("Invalid lobby content requirements");
        }
    }

    /** A namespaced identifier such as "minecraft:stone" or "mod:path/name". */
    public static boolean validId(String id) {
        return id != null && id.length() <= 256 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    public static boolean supportsRegistry(String registryPath) {
        return DATA_REGISTRIES.contains(registryPath);
    }
}
