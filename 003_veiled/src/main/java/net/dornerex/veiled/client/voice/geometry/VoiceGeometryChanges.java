/*
 * Queues blocks and chunks whose cached voice geometry is stale, within fixed limits, and later
 * applies them to a VoiceGeometryCache in work-limited steps. Events carry a world generation and
 * are ignored unless it matches the one set by reset. Passing either limit drops the queues and
 * sets overflow. Overflow makes drain clear the whole cache and blocks further queuing until that
 * happens.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.dornerex.veiled.client.performance.WorkSlice;
import net.minecraft.core.BlockPos;

public final class VoiceGeometryChanges {
    private record Chunk(int x, int z) {
        static Chunk containing(BlockPos pos) {
            return new Chunk(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }

    private final int maximumCells;

    private final int maximumChunks;

    private final LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();

    private final LinkedHashSet<Chunk> chunks = new LinkedHashSet<>();

    private long generation;
    private boolean overflow;

    public VoiceGeometryChanges(int maximumCells, int maximumChunks) {
        if (maximumCells <= 0 || maximumChunks <= 0) {
            throw new IllegalArgumentException("Dirty limits must be positive");
        }
        this.maximumCells = maximumCells;
        this.maximumChunks = maximumChunks;
    }

    public boolean blockChanged(long worldGeneration, BlockPos changed, Consumer<Set<BlockPos>> classify) {
        if (generation != worldGeneration || overflow) {
            return false;
        }
        Set<BlockPos> added = new LinkedHashSet<>();
        // Marks the changed block and its 26 neighbours, skipping any in a chunk already queued
        // whole. Only newly queued positions reach classify, and on overflow classify is not
        // called.
        for (BlockPos position : BlockPos.betweenClosed(changed.offset(-1, -1, -1), changed.offset(1, 1, 1))) {
            if (chunks.contains(Chunk.containing(position))) {
                continue;
            }
            BlockPos immutable = position.immutable();
            if (cells.add(immutable)) {
                if (cells.size() > maximumCells) {
                    return overflow();
                }
                added.add(immutable);
            }
        }
        if (!added.isEmpty()) {
            classify.accept(added);
        }
        return false;
    }

    public boolean chunkChanged(long worldGeneration, int x, int z, Runnable classify) {
        Chunk chunk = new Chunk(x, z);
        if (generation != worldGeneration || overflow || !chunks.add(chunk)) {
            return false;
        }
        if (chunks.size() > maximumChunks) {
            return overflow();
        }
        // Cells inside the newly queued chunk are dropped because invalidating that chunk already
        // removes them.
        cells.removeIf(pos -> Chunk.containing(pos).equals(chunk));
        classify.run();
        return false;
    }

    private boolean overflow() {
        cells.clear();
        chunks.clear();
        overflow = true;
        return true;
    }

    /**
     * Clearing after overflow costs one slice unit and comes first, then queued chunks in
     * insertion order, then cells. Returns true once nothing is pending; otherwise the rest waits
     * for a later call.
     */
    public boolean drain(WorkSlice slice, VoiceGeometryCache cache) {
        if (overflow && slice.tryAcquire()) {
            cache.clear();
            overflow = false;
        }
        while (!chunks.isEmpty() && slice.tryAcquire()) {
            Chunk chunk = chunks.removeFirst();
            cache.invalidateChunk(chunk.x(), chunk.z());
        }
        while (!cells.isEmpty() && slice.tryAcquire()) {
            cache.remove(cells.removeFirst());
        }
        return !overflow && chunks.isEmpty() && cells.isEmpty();
    }

    public void reset(long worldGeneration) {
        cells.clear();
        chunks.clear();
        overflow = false;
        generation = worldGeneration;
    }
}
