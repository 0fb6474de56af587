// Stand-in for Minecraft's NoiseBasedChunkGenerator (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A generator driven by named noise settings. */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    /** Whether the generator uses exactly the named settings. */
    public boolean stable(ResourceKey<NoiseGeneratorSettings> key) {
        return settings.is(key);
    }
}
