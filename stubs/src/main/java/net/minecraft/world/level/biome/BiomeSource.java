// Stand-in for Minecraft's BiomeSource (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.biome;

/** Where a generator's biomes come from. */
public abstract class BiomeSource {
}
