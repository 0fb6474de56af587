// Stand-in for Minecraft's Biome (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.biome;

import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** An element of the data-driven worldgen/biome registry; the stand-in's biomes carry no settings. */
public final class Biome {
    public static final Codec<Biome> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Biome input) {
            return DataResult.success(ops.createMap(Map.of()));
        }
    };
}
