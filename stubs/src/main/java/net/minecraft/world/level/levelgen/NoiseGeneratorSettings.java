// Stand-in for Minecraft's NoiseGeneratorSettings (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Terrain noise settings; only their keys are used. */
public final class NoiseGeneratorSettings {
    private static final ResourceKey<Registry<NoiseGeneratorSettings>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/noise_settings"));
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("overworld"));

    private NoiseGeneratorSettings() {
    }
}
