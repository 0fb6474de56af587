// Stand-in for Minecraft's StringTag (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(DataOutput output) throws IOException { output.writeUTF(value); }
    @Override public StringTag copy() { return this; }
    @Override public String toString() { return '"' + value.replace("\"", "\\\"") + '"'; }
}
