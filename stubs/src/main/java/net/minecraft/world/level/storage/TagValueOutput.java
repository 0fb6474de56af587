// Stand-in for Minecraft's TagValueOutput (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

/** A ValueOutput that writes into a CompoundTag. */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    public TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag tag() {
        return tag;
    }

    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public <T> void store(String key, Codec<T> codec, T value) { tag.store(key, codec, value); }
}
