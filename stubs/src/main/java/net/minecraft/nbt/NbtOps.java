// Stand-in for Minecraft's NbtOps (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;

/** Builds NBT tags for codecs to encode into; map keys must be string tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return new NbtIo.DoubleTag(value);
    }

    @Override
    public Tag createFloat(float value) {
        return new NbtIo.FloatTag(value);
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach((key, value) -> {
            if (!(key instanceof StringTag name)) throw new IllegalArgumentException("NBT compound key is not a string: " + key);
            compound.put(name.value(), value);
        });
        return compound;
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
