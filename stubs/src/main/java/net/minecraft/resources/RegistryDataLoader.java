// Stand-in for Minecraft's RegistryDataLoader (host game, not served by any registry); written from this mod's callers.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Registry;

/** The data-driven registries a server loads from data packs, with the codec of their elements. */
public final class RegistryDataLoader {
    /** World registries the stand-in host loads; it ships no data packs, so there are none. */
    public static final List<RegistryData<?>> WORLD_REGISTRIES = List.of();
    /** Registries replaced on each data-pack reload; none in the stand-in host. */
    public static final List<RegistryData<?>> RELOADABLE_REGISTRIES = List.of();

    private RegistryDataLoader() {
    }

    /** One data-driven registry. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }
}
