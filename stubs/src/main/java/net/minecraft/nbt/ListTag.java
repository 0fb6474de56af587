// Stand-in for Minecraft's ListTag (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** An ordered list of tags. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override public Tag get(int index) { return values.get(index); }
    @Override public int size() { return values.size(); }
    @Override public Tag set(int index, Tag tag) { return values.set(index, tag); }
    @Override public void add(int index, Tag tag) { values.add(index, tag); }
    @Override public Tag remove(int index) { return values.remove(index); }
    @Override public byte getId() { return TAG_LIST; }

    /** The number at the index, if there is one. */
    public java.util.Optional<Double> getDouble(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof NbtIo.NumericTag number
                ? java.util.Optional.of(number.asNumber().doubleValue()) : java.util.Optional.empty();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // Here the first element's type is written for the whole list; vanilla, when elements
        // differ in type, wraps each element in a compound before writing.
        byte type = values.isEmpty() ? TAG_END : values.get(0).getId();
        output.writeByte(type);
        output.writeInt(values.size());
        for (Tag tag : values) tag.write(output);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : values) copy.add(tag.copy());
        return copy;
    }

    @Override
    public String toString() {
        return values.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }
}
