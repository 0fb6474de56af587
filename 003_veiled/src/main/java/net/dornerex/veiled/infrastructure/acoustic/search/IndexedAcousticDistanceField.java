/*
 * Stores search costs by grid cell index in a fastutil int map. costAt(BlockPos) converts the
 * position through the grid's index first.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;
import net.minecraft.core.BlockPos;

/** Compact integer distance field keyed by grid cell index. */
public final class IndexedAcousticDistanceField {
    private final AcousticGrid grid;
    private final Int2IntOpenHashMap distances;

    /**
     * Keeps the given map without copying, so the caller must not change it afterwards.
     */
    IndexedAcousticDistanceField(AcousticGrid grid, Int2IntOpenHashMap owned) {
        this.grid = grid;
        this.distances = owned;
    }

    /**
     * Unvisited cells return the map's default value, which IndexedAcousticPathfinder sets to
     * Integer.MAX_VALUE.
     */
    public int costAt(int index) {
        return distances.get(index);
    }

    public int costAt(BlockPos position) {
        return costAt(grid.index(position));
    }

    public int visitedCells() {
        return distances.size();
    }

    /**
     * A rough size estimate of 128 bytes plus 32 per visited cell, so 100 cells gives 3328.
     */
    public long estimatedBytes() {
        return 128L + 32L * distances.size();
    }
}
