// Stand-in for Minecraft's MultiNoiseBiomeSource (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** Biomes picked by noise parameters from a named list. */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final Holder<MultiNoiseBiomeSourceParameterList> parameters;

    public MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> parameters) {
        this.parameters = parameters;
    }

    /** Whether the source uses exactly the named parameter list. */
    public boolean stable(ResourceKey<MultiNoiseBiomeSourceParameterList> key) {
        return parameters.is(key);
    }
}
