/*
 * Holds each reached cell's search cost by grid index. Unreached cells return the map's default
 * value, which the pathfinder sets to Integer.MAX_VALUE.
 */
package net.dornerex.veiled.acoustic;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.core.BlockPos;

public final class IndexedAcousticDistanceField {
    private final AcousticGrid grid;
    private final Int2IntOpenHashMap distances;

    IndexedAcousticDistanceField(AcousticGrid grid, Int2IntOpenHashMap owned) {
        this.grid = grid;
        this.distances = owned;
    }

    public int costAt(int index) {
        return distances.get(index);
    }

    public int costAt(BlockPos pos) {
        return costAt(grid.index(pos));
    }

    public int visitedCells() {
        return distances.size();
    }

    /**
     * Rough size: 128 bytes plus 32 per entry, so 100 visited cells estimate 3,328 bytes.
     */
    public long estimatedBytes() {
        return 128L + 32L * distances.size();
    }
}
