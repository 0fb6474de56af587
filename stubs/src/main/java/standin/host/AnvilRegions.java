// Stand-in for the host game's region files (the Anvil form a saved level keeps its chunks in).
package standin.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * One region file (32x32 chunks): a header of 1024 sector offsets and 1024 timestamps, then each
 * chunk as its byte length, compression id (deflate) and NBT compound: DataVersion, xPos, zPos,
 * Status and the non-empty sections, each with its Y and a block state palette (id and
 * properties). The palette indices are packed into longs as the game does, kept as a list.
 */
public final class AnvilRegions {
    private static final int SECTOR = 4096;

    private AnvilRegions() {
    }

    public static void write(Path file, Level level, List<LevelChunk> chunks) throws IOException {
        // Only the first header sector, the one with the offsets, is ever filled, so every chunk
        // timestamp stays zero; the game writes each chunk's last save time there.
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (LevelChunk chunk : chunks) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(packed))) {
                NbtIo.write(chunk(level, chunk), out);
            }
            int sectors = (packed.size() + 5 + SECTOR - 1) / SECTOR;
            header.putInt(4 * ((chunk.getPos().x() & 31) + (chunk.getPos().z() & 31) * 32), (2 + body.size() / SECTOR) << 8 | sectors);
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(packed.size() + 1);
            out.writeByte(RegionFileVersion.VERSION_DEFLATE.getId());
            packed.writeTo(out);
            out.write(new byte[sectors * SECTOR - packed.size() - 5]);
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(header.array());
            body.writeTo(out);
        }
    }

    private static CompoundTag chunk(Level level, LevelChunk chunk) {
        // The compound holds only position, status and block states; a chunk the game saves also
        // carries biomes, heightmaps, light and block entities.
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("zPos", chunk.getPos().z());
        tag.putString("Status", "minecraft:full");
        ListTag sections = new ListTag();
        for (int index = 0; index < level.getSectionsCount(); index++) {
            if (chunk.getSection(index).getStates().isEmpty()) continue;
            Map<BlockState, Integer> palette = new LinkedHashMap<>();
            int[] cells = new int[4096];
            for (int cell = 0; cell < 4096; cell++) {
                cells[cell] = palette.computeIfAbsent(chunk.getSection(index).getBlockState(cell & 15, cell >> 8, cell >> 4 & 15), state -> palette.size());
            }
            ListTag states = new ListTag();
            for (BlockState state : palette.keySet()) {
                String text = BlockText.format(state);
                int open = text.indexOf('[');
                CompoundTag entry = new CompoundTag();
                entry.putString("id", open < 0 ? text : text.substring(0, open));
                if (open >= 0) {
                    CompoundTag properties = new CompoundTag();
                    for (String pair : text.substring(open + 1, text.length() - 1).split(",")) properties.putString(pair.split("=")[0], pair.split("=")[1]);
                    entry.put("properties", properties);
                }
                states.add(entry);
            }
            int bits = bits(palette.size());
            // A data array is written even for a one-state palette and is held as a list of long
            // tags; the game leaves it out for a single state and stores a long array.
            ListTag data = new ListTag();
            for (int first = 0; first < 4096; first += 64 / bits) {
                long value = 0;
                for (int cell = first; cell < Math.min(4096, first + 64 / bits); cell++) value |= (long) cells[cell] << (cell - first) * bits;
                data.add(LongTag.valueOf(value));
            }
            CompoundTag blockStates = new CompoundTag();
            blockStates.put("palette", states);
            blockStates.put("data", data);
            CompoundTag section = new CompoundTag();
            section.putInt("Y", (level.getMinY() >> 4) + index);
            section.put("block_states", blockStates);
            sections.add(section);
        }
        tag.put("sections", sections);
        return tag;
    }

    private static int bits(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    /** Hands every non-air block of the region file to the consumer. */
    public static void read(Path file, BiConsumer<BlockPos, BlockState> blocks) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file));
        for (int index = 0; index < 1024; index++) {
            int offset = bytes.getInt(4 * index);
            if (offset == 0) continue;
            int position = (offset >>> 8) * SECTOR;
            // Only chunk data inside the region file is read; the game also keeps an oversized
            // chunk in a separate file, flagged in the compression byte, which this reader does
            // not follow.
            byte[] packed = new byte[bytes.getInt(position) - 1];
            bytes.get(position + 5, packed);
            CompoundTag chunk;
            try (DataInputStream in = new DataInputStream(RegionFileVersion.fromId(bytes.get(position + 4))
                    .wrap(new ByteArrayInputStream(packed)))) {
                chunk = NbtIo.read(in, new NbtAccounter(Long.MAX_VALUE, 512));
            }
            int x = chunk.getInt("xPos").orElseThrow() << 4, z = chunk.getInt("zPos").orElseThrow() << 4;
            for (Tag value : (ListTag) chunk.get("sections")) {
                CompoundTag section = (CompoundTag) value;
                CompoundTag blockStates = (CompoundTag) section.get("block_states");
                List<BlockState> palette = new ArrayList<>();
                for (Tag entry : (ListTag) blockStates.get("palette")) {
                    CompoundTag state = (CompoundTag) entry, properties = (CompoundTag) state.get("properties");
                    List<String> pairs = properties == null ? List.of()
                            : properties.keySet().stream().map(name -> name + "=" + properties.getString(name).orElseThrow()).toList();
                    palette.add(BlockText.parse(state.getString("id").orElseThrow() + (pairs.isEmpty() ? "" : "[" + String.join(",", pairs) + "]")));
                }
                int bits = bits(palette.size()), y = section.getInt("Y").orElseThrow() << 4;
                ListTag data = (ListTag) blockStates.get("data");
                for (int cell = 0; cell < 4096; cell++) {
                    long packedCells = ((LongTag) data.get(cell / (64 / bits))).value();
                    BlockState state = palette.get((int) (packedCells >>> cell % (64 / bits) * bits & (1L << bits) - 1));
                    if (!state.isAir()) blocks.accept(new BlockPos(x + (cell & 15), y + (cell >> 8), z + (cell >> 4 & 15)), state);
                }
            }
        }
    }
}
