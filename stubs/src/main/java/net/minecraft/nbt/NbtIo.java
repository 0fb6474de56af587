// Stand-in for Minecraft's NbtIo (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes the NBT binary format (a named root compound), plain or gzip-compressed. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return read(data, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            write(tag, data);
        }
    }

    /** Reads a root compound: its type id, an (ignored) name, then the compound. */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        accounter.accountBytes(input.readUTF().length());
        try {
            return (CompoundTag) readPayload(type, input, accounter);
        } catch (IOException | NbtAccounterException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            throw new ReportedNbtException("Loading NBT data", failure);
        }
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    /**
     * Each tag is charged only its payload bytes, for example 4 for an int, or 2 plus twice the
     * length for a string, so "abc" costs 8; vanilla also charges per-tag object sizes, so the
     * same quota admits more data here than in the game.
     */
    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: accounter.accountBytes(1); return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: accounter.accountBytes(2); return new ShortTag(in.readShort());
            case Tag.TAG_INT: accounter.accountBytes(4); return new IntTag(in.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(8); return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(4); return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(8); return new DoubleTag(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = in.readInt();
                accounter.accountBytes(4L + Math.max(0, length));
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_STRING: {
                String value = in.readUTF();
                accounter.accountBytes(2L + value.length() * 2L);
                return new StringTag(value);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    byte elementType = in.readByte();
                    int length = in.readInt();
                    if (elementType == Tag.TAG_END && length > 0) throw new IOException("Missing type on ListTag");
                    accounter.accountBytes(5L + 4L * Math.max(0, length));
                    ListTag list = new ListTag();
                    for (int i = 0; i < length; i++) list.add(readPayload(elementType, in, accounter));
                    return list;
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    CompoundTag compound = new CompoundTag();
                    for (byte entryType; (entryType = in.readByte()) != Tag.TAG_END; ) {
                        String name = in.readUTF();
                        accounter.accountBytes(2L + name.length() * 2L + 1);
                        compound.put(name, readPayload(entryType, in, accounter));
                    }
                    return compound;
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_INT_ARRAY: {
                int length = in.readInt();
                accounter.accountBytes(4L + 4L * Math.max(0, length));
                int[] values = new int[length];
                for (int i = 0; i < length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = in.readInt();
                accounter.accountBytes(4L + 8L * Math.max(0, length));
                long[] values = new long[length];
                for (int i = 0; i < length; i++) values[i] = in.readLong();
                return new LongArrayTag(values);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    /** A tag holding one number. */
    interface NumericTag extends Tag {
        Number asNumber();
    }

    /**
     * Vanilla has these tag types as public classes of net.minecraft.nbt; here they are
     * package-private records nested in NbtIo, so code outside the package cannot name them.
     */
    record ByteTag(byte value) implements NumericTag {
        @Override public byte getId() { return TAG_BYTE; }
        @Override public void write(DataOutput o) throws IOException { o.writeByte(value); }
        @Override public Tag copy() { return this; }
        @Override public Number asNumber() { return value; }
        @Override public String toString() { return value + "b"; }
    }

    record ShortTag(short value) implements NumericTag {
        @Override public byte getId() { return TAG_SHORT; }
        @Override public void write(DataOutput o) throws IOException { o.writeShort(value); }
        @Override public Tag copy() { return this; }
        @Override public Number asNumber() { return value; }
        @Override public String toString() { return value + "s"; }
    }

    record IntTag(int value) implements NumericTag {
        @Override public byte getId() { return TAG_INT; }
        @Override public void write(DataOutput o) throws IOException { o.writeInt(value); }
        @Override public Tag copy() { return this; }
        @Override public Number asNumber() { return value; }
        @Override public String toString() { return Integer.toString(value); }
    }

    record FloatTag(float value) implements NumericTag {
        @Override public byte getId() { return TAG_FLOAT; }
        @Override public void write(DataOutput o) throws IOException { o.writeFloat(value); }
        @Override public Tag copy() { return this; }
        @Override public Number asNumber() { return value; }
        @Override public String toString() { return value + "f"; }
    }

    record DoubleTag(double value) implements NumericTag {
        @Override public byte getId() { return TAG_DOUBLE; }
        @Override public void write(DataOutput o) throws IOException { o.writeDouble(value); }
        @Override public Tag copy() { return this; }
        @Override public Number asNumber() { return value; }
        @Override public String toString() { return value + "d"; }
    }

    /**
     * The array tags keep the record's default toString, which prints the array reference rather
     * than its values; vanilla prints the elements, as in [B;1B,2B].
     */
    record ByteArrayTag(byte[] values) implements Tag {
        @Override public byte getId() { return TAG_BYTE_ARRAY; }
        @Override public void write(DataOutput o) throws IOException { o.writeInt(values.length); o.write(values); }
        @Override public Tag copy() { return new ByteArrayTag(values.clone()); }
        @Override public boolean equals(Object other) { return other instanceof ByteArrayTag t && Arrays.equals(values, t.values); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
    }

    record IntArrayTag(int[] values) implements Tag {
        @Override public byte getId() { return TAG_INT_ARRAY; }
        @Override public void write(DataOutput o) throws IOException { o.writeInt(values.length); for (int v : values) o.writeInt(v); }
        @Override public Tag copy() { return new IntArrayTag(values.clone()); }
        @Override public boolean equals(Object other) { return other instanceof IntArrayTag t && Arrays.equals(values, t.values); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
    }

    record LongArrayTag(long[] values) implements Tag {
        @Override public byte getId() { return TAG_LONG_ARRAY; }
        @Override public void write(DataOutput o) throws IOException { o.writeInt(values.length); for (long v : values) o.writeLong(v); }
        @Override public Tag copy() { return new LongArrayTag(values.clone()); }
        @Override public boolean equals(Object other) { return other instanceof LongArrayTag t && Arrays.equals(values, t.values); }
        @Override public int hashCode() { return Arrays.hashCode(values); }
    }
}
