// Stand-in for Minecraft's LongTag (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NbtIo.NumericTag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override public byte getId() { return TAG_LONG; }
    @Override public void write(DataOutput output) throws IOException { output.writeLong(value); }
    @Override public LongTag copy() { return this; }
    @Override public Number asNumber() { return value; }
    @Override public String toString() { return value + "L"; }
}
