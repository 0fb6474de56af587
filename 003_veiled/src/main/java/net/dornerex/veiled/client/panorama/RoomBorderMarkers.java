/*
 * Keeps, for one client level, a bitset per loaded chunk marking where room border blocks sit, and
 * hands back the ones near the camera. Chunk load events scan a whole chunk, unload events drop
 * it, and changed() patches single blocks, so all three share the static level and chunk map.
 * Loading a chunk from a different level wipes the map first, and visible() returns nothing while
 * the tracked level is not the one the client is showing.
 */
package net.dornerex.veiled.client.panorama;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.dornerex.veiled.block.VeiledBlocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

public final class RoomBorderMarkers {
    /**
     * Radius in blocks for the per-marker distance test; chunks whose centre is more than this
     * plus 16 blocks away on either horizontal axis are skipped without looking at their bits.
     */
    private static final int VISIBLE_RADIUS = 64;
    /**
     * Cap on markers returned by one visible() call; once reached the list is returned early, and
     * since HashMap iteration order is unspecified the subset kept is arbitrary.
     */
    private static final int FRAME_MARKERS = 8192;
    private static ClientLevel level;
    private static final Map<ChunkPos, BitSet> chunks = new HashMap<>();

    private RoomBorderMarkers() {}

    public static void clear() {
        level = null; chunks.clear();
    }

    public static void register() {
        ClientChunkEvents.CHUNK_LOAD.register(RoomBorderMarkers::loaded);
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            if (world == level) chunks.remove(chunk.getPos());
        });
    }

    private static void loaded(ClientLevel world, LevelChunk chunk) {
        // Only one level is tracked, so a load from another level discards every stored chunk.
        if (level != world) {
            level = world; chunks.clear();
        }
        var bits = new BitSet();
        var sections = chunk.getSections();
        for (var section = 0; section < sections.length; section++) {
            var current = sections[section];
            // Palette check that lets sections holding no border block skip the 4096-block scan.
            if (!current.getStates().maybeHas(state -> state.is(VeiledBlocks.ROOM_BORDER))) continue;
            for (var y = 0; y < 16; y++)
            for (var z = 0; z < 16; z++)
            for (var x = 0; x < 16; x++) {
                if (current.getBlockState(x, y, z).is(VeiledBlocks.ROOM_BORDER))
                    bits.set(((section * 16 + y) * 16 + z) * 16 + x);
            }
        }
        // Chunks without markers are not stored, so changed() creates an entry only when a border
        // block appears.
        if (!bits.isEmpty()) chunks.put(chunk.getPos(), bits);
    }

    public static void changed(ClientLevel world, BlockPos pos, BlockState state) {
        if (level != world) return;
        var chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        var bits = chunks.get(chunk);
        var marker = state.is(VeiledBlocks.ROOM_BORDER);
        if (bits == null) {
            // Removing a non-border block from an untracked chunk needs no entry.
            if (!marker) return; bits = new BitSet(); chunks.put(chunk, bits);
        }
        // Same layout as loaded(), with height measured from the level's min Y; a position below
        // it gives a negative index and is ignored.
        var index = ((pos.getY() - world.getMinY()) * 16 + (pos.getZ() & 15)) * 16 + (pos.getX() & 15);
        if (index >= 0) bits.set(index, marker);
        // Dropping an emptied bitset keeps visible() from iterating chunks that hold nothing.
        if (bits.isEmpty()) chunks.remove(chunk);
    }

    public static List<BlockPos> visible(Vec3 camera) {
        if (level != Minecraft.getInstance().level) return List.of();
        var result = new ArrayList<BlockPos>();
        for (var entry : chunks.entrySet()) {
            var chunk = entry.getKey();
            if (Math.abs(chunk.getMiddleBlockX() - camera.x()) > VISIBLE_RADIUS + 16
                    || Math.abs(chunk.getMiddleBlockZ() - camera.z()) > VISIBLE_RADIUS + 16) continue;
            for (var bit = entry.getValue().nextSetBit(0); bit >= 0; bit = entry.getValue().nextSetBit(bit + 1)) {
                var pos = new BlockPos(
                        chunk.getMinBlockX() + (bit & 15), level.getMinY() + (bit >> 8),
                        chunk.getMinBlockZ() + (bit >> 4 & 15));
                if (pos.distToCenterSqr(camera) < VISIBLE_RADIUS * VISIBLE_RADIUS) result.add(pos);
                if (result.size() >= FRAME_MARKERS) return result;
            }
        }
        return result;
    }
}
