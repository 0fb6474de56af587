/*
 * Bounds the cached per-block capture cells with least-recently-used eviction and keeps a second
 * index from each 16-by-16 chunk column to its cached positions, so a whole chunk can be dropped
 * at once. put, remove and eviction keep both maps in step. invalidateChunk removes the index
 * entry first and then the cells.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.minecraft.core.BlockPos;

public final class VoiceGeometryCache {
    private record Chunk(int x, int z) {
    }

    private final int maximumCells;
    /**
     * Access order is on, so get also marks a cell as recently used, and pollFirstEntry yields the
     * least recently used one.
     */
    private final LinkedHashMap<BlockPos, VoiceSceneCapture.CachedCell> cells = new LinkedHashMap<>(16, 0.75F, true);
    private final Map<Chunk, Set<BlockPos>> chunks = new HashMap<>();

    public VoiceGeometryCache(int maximumCells) {
        if (maximumCells <= 0) {
            throw new IllegalArgumentException("maximumCells");
        }
        this.maximumCells = maximumCells;
    }

    public VoiceSceneCapture.CachedCell get(BlockPos position) {
        return cells.get(position);
    }

    public void put(BlockPos position, VoiceSceneCapture.CachedCell cell) {
        BlockPos immutable = position.immutable();
        // Only a new key is added to the chunk index; replacing an existing cell leaves the index
        // as it is.
        if (cells.put(immutable, Objects.requireNonNull(cell)) == null) {
            chunks.computeIfAbsent(chunk(immutable), ignored -> new HashSet<>()).add(immutable);
        }
        while (cells.size() > maximumCells) {
            unlink(cells.pollFirstEntry().getKey());
        }
    }

    public void remove(BlockPos position) {
        if (cells.remove(position) != null) {
            unlink(position);
        }
    }

    public int invalidateChunk(int x, int z) {
        long started = ClientDiagnostics.start();
        Set<BlockPos> positions = chunks.remove(new Chunk(x, z));
        int removed = positions == null ? 0 : positions.size();
        try {
            if (positions != null) {
                positions.forEach(cells::remove);
            }
            return removed;
        } finally {
            ClientDiagnostics.finish(DiagnosticStage.VOICE_CHUNK_INVALIDATION, started, removed);
        }
    }

    public void clear() {
        cells.clear();
        chunks.clear();
    }

    private void unlink(BlockPos position) {
        Chunk key = chunk(position);
        Set<BlockPos> positions = chunks.get(key);
        positions.remove(position);
        if (positions.isEmpty()) {
            chunks.remove(key);
        }
    }

    private static Chunk chunk(BlockPos position) {
        // The arithmetic shift floors negative coordinates: x = -1 gives chunk -1 and x = 17 gives
        // chunk 1.
        return new Chunk(position.getX() >> 4, position.getZ() >> 4);
    }
}
