// Stand-in for Minecraft's ChunkGenerator (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

/** How a dimension's terrain would be made (the stand-in generates none). */
public abstract class ChunkGenerator {
    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }
}
