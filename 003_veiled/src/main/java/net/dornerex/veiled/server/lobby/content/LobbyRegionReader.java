/*
 * Reads one region file's chunk table and passes each stored chunk, decoded to NBT, to a
 * caller-supplied ChunkReader along with its accounted byte count. scan takes the region
 * coordinates from the file name, checks every occupied slot's sector range and header, and reads
 * the payload either inline through read or from a sibling external chunk file. An external file
 * must be in the caller's external set and is removed from it when used. Both paths end in
 * scanChunk, which decompresses, limits size and depth and rejects trailing bytes. Cancellation is
 * checked for each slot and while streams are read.
 */
package net.dornerex.veiled.server.lobby.content;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.infrastructure.world.storage.CancellationInputStream;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtAccounterException;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ReportedNbtException;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

final class LobbyRegionReader {
    static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    static final Pattern EXTERNAL = Pattern.compile("c\\.(-?\\d+)\\.(-?\\d+)\\.mcc");
    private static final int SECTOR = 4096;
    private static final int CHUNKS_PER_AXIS = 32;
    /**
     * Caps both the size of an external chunk file and the NBT byte quota for each chunk.
     */
    private static final int MAX_CHUNK_BYTES = 16 * 1024 * 1024;

    private LobbyRegionReader() {}

    static void scan(Path region, Set<Path> external, IoCancellation cancellation, ChunkReader reader)
            throws IOException {
        Matcher name = REGION.matcher(region.getFileName().toString());
        if (!name.matches()) throw new IOException("Invalid region name " + region);
        int regionX;
        int regionZ;
        try {
            // Region coordinates become base chunk coordinates, so r.-3.5.mca gives -96 and 160;
            // overflow or an out-of-range number is reported as an IOException.
            regionX = Math.multiplyExact(Integer.parseInt(name.group(1)), CHUNKS_PER_AXIS);
            regionZ = Math.multiplyExact(Integer.parseInt(name.group(2)), CHUNKS_PER_AXIS);
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IOException("Invalid region coordinates " + region, e);
        }

        try (FileChannel file = FileChannel.open(region, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            long size = file.size();
            // Header needs two sectors; a 24-bit sector index bounds the file size
            if (size < SECTOR * 2L || size > 68719476736L) {
                throw new IOException("Invalid region size " + region);
            }
            // The first sector holds 1024 big-endian entries, one per chunk slot.
            IntBuffer offsets = read(file, 0, SECTOR).asIntBuffer();
            BitSet reserved = new BitSet();
            // Sectors 0 and 1 hold the header, so no chunk may claim them.
            reserved.set(0, 2);
            for (int index = 0; offsets.hasRemaining(); index++) {
                cancellation.check();
                int offset = offsets.get();
                if (offset == 0) continue;
                // The upper 24 bits give the start sector and the low 8 bits the sector count;
                // 0x00000302 means 2 sectors starting at byte 12288.
                int start = offset >>> 8;
                int sectors = offset & 0xFF;
                // The +5 makes sure the 4-byte length and the flag byte fit inside the file.
                if (start < 2 || sectors == 0 || (long) start * SECTOR + 5 > size) {
                    throw new IOException("Invalid chunk sector in " + region);
                }
                // Any set bit between start and start + sectors means another chunk already
                // claimed one of these sectors.
                int used = reserved.nextSetBit(start);
                if (used >= 0 && used < start + sectors) {
                    throw new IOException("Overlapping region chunks in " + region);
                }
                reserved.set(start, start + sectors);

                long position = (long) start * SECTOR;
                ByteBuffer header = read(file, position, 5);
                // The length counts the flag byte plus the payload, so an inline payload is length
                // - 1 bytes after the 5-byte header.
                int length = header.getInt();
                int flags = Byte.toUnsignedInt(header.get());
                boolean storedExternally = (flags & 0x80) != 0;
                RegionFileVersion compression = RegionFileVersion.fromId(flags & ~0x80);
                if (compression == null || compression == RegionFileVersion.VERSION_CUSTOM
                        || length < 1 || length > sectors * SECTOR - 4 || position + 4L + length > size) {
                    throw new IOException("Invalid region chunk header in " + region);
                }
                if (storedExternally) {
                    // Slot index maps to x = index % 32 and z = index / 32, so index 33 in
                    // r.1.0.mca names c.33.1.mcc.
                    String filename = "c." + (regionX + index % CHUNKS_PER_AXIS) + "."
                            + (regionZ + index / CHUNKS_PER_AXIS) + ".mcc";
                    Path chunk = region.resolveSibling(filename);
                    // An external entry holds only its flag byte, and removing the path from the
                    // set keeps one file from serving two slots.
                    if (length != 1 || !external.remove(chunk) || Files.size(chunk) > MAX_CHUNK_BYTES) {
                        throw new IOException("Unproven external region chunk " + chunk);
                    }
                    try (InputStream stream = Files.newInputStream(chunk, LinkOption.NOFOLLOW_LINKS)) {
                        scanChunk(stream, compression, cancellation, reader);
                    }
                } else {
                    ByteBuffer raw = read(file, position + 5, length - 1);
                    scanChunk(new ByteArrayInputStream(raw.array()), compression, cancellation, reader);
                }
            }
        }
    }

    private static ByteBuffer read(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(length);
        while (bytes.hasRemaining()) {
            // Reads at absolute positions and advances by the buffer's position; end of file
            // before the buffer fills is an error.
            if (channel.read(bytes, position + bytes.position()) < 0) throw new IOException("Truncated region file");
        }
        return bytes.flip();
    }

    private static void scanChunk(InputStream input, RegionFileVersion compression, IoCancellation cancellation,
            ChunkReader reader) throws IOException {
        try (DataInputStream data = new DataInputStream(new CancellationInputStream(compression.wrap(input),
                cancellation::check))) {
            // Allows at most 16 MiB of accounted NBT and a nesting depth of 64.
            NbtAccounter account = new NbtAccounter(MAX_CHUNK_BYTES, 64);
            CompoundTag chunk = NbtIo.read(data, account);
            // A single root compound must use up the whole decompressed stream.
            if (data.read() != -1) throw new IOException("Trailing data in region chunk");
            reader.scan(chunk, account.getUsage());
        } catch (NbtAccounterException | ReportedNbtException e) {
            throw new IOException("Invalid or oversized region chunk NBT", e);
        }
    }

    /**
     * Called once for each chunk that decodes, with the root compound and the bytes the accounter
     * counted for it.
     */
    @FunctionalInterface
    interface ChunkReader {
        void scan(CompoundTag chunk, long accountedBytes) throws IOException;
    }
}
