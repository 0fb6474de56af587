// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterLists (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla biome parameter lists. */
public final class MultiNoiseBiomeSourceParameterLists {
    private static final ResourceKey<Registry<MultiNoiseBiomeSourceParameterList>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/multi_noise_biome_source_parameter_list"));
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> OVERWORLD = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("overworld"));

    private MultiNoiseBiomeSourceParameterLists() {
    }
}
