// Stand-in for Minecraft's ValueOutput (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where an object writes its saved form, by key. */
public interface ValueOutput {
    void putString(String key, String value);

    /** Writes the value as the codec encodes it. */
    <T> void store(String key, Codec<T> codec, T value);
}
