// Stand-in for Minecraft's RegistryDataLoader (host game, not served by any registry); written from this mod's callers.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

/** The data-driven registries a server loads from data packs, with the codec of their elements. */
public final class RegistryDataLoader {
    /** World registries the stand-in host loads: the biomes its levels use (it ships no data packs). */
    public static final List<RegistryData<?>> WORLD_REGISTRIES = List.of(new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC));
    /** Registries replaced on each data-pack reload; none in the stand-in host. */
    public static final List<RegistryData<?>> RELOADABLE_REGISTRIES = List.of();

    private RegistryDataLoader() {
    }

    /** One data-driven registry. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }
}
