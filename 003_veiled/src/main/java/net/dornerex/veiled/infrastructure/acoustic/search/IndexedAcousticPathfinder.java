/*
 * Runs Dijkstra over the integer cell indices of an AcousticGrid. Each queue entry is a single
 * long holding cost and index, so the loop allocates no object per edge. The shorter overloads
 * fill in PARTICIPANT and the profile's maxCost. The search checks for thread interruption at
 * intervals and throws CancellationException, which the scheduler's worker catches when a
 * cancelled job's thread is interrupted.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongHeapPriorityQueue;

import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;
import net.minecraft.core.Direction;

/**
 * Primitive Dijkstra core used by scheduled acoustic field builds.
 *
 * <p>Performs the search with no object allocation per edge.
 */
public final class IndexedAcousticPathfinder {
    /**
     * Cached once, since Direction.values() returns a new array on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    public IndexedAcousticDistanceField search(
        AcousticGrid grid,
        IndexedAcousticTraversal traversal,
        int source,
        AcousticMedium medium,
        AcousticMode mode
    ) {
        return search(
            grid,
            traversal,
            source,
            medium,
            mode,
            AcousticListeningProfile.PARTICIPANT
        );
    }

    public IndexedAcousticDistanceField search(
        AcousticGrid grid,
        IndexedAcousticTraversal traversal,
        int source,
        AcousticMedium medium,
        AcousticMode mode,
        AcousticListeningProfile profile
    ) {
        return search(
            grid,
            traversal,
            source,
            medium,
            mode,
            profile,
            profile.maxCost()
        );
    }

    public IndexedAcousticDistanceField search(
        AcousticGrid grid,
        IndexedAcousticTraversal traversal,
        int source,
        AcousticMedium medium,
        AcousticMode mode,
        AcousticListeningProfile profile,
        int maxCost
    ) {
        // This is the same 0..256 check as AcousticFieldKey, for callers that do not go through a
        // key.
        if (maxCost < 0 || maxCost > 256)
            throw new IllegalArgumentException("Invalid acoustic search budget");
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.ACOUSTIC_RUNTIME_SEARCH)) {
        Int2IntOpenHashMap distances = new Int2IntOpenHashMap();
        // With MAX_VALUE as the default, an unvisited cell loses every relax comparison and reads
        // as unreachable in the resulting field.
        distances.defaultReturnValue(Integer.MAX_VALUE);
        // A negative source index or a source cell in another medium gives an empty field.
        if (
            source < 0 ||
            traversal.mediumAt(source, mode, profile) != medium
        ) {
            return new IndexedAcousticDistanceField(grid, distances);
        }

        // Pack cost in the high bits and cell index in the low bits.
        LongHeapPriorityQueue queue = new LongHeapPriorityQueue();
        distances.put(source, 0);
        // The source cost is zero, so its packed entry is just the index as an unsigned value.
        queue.enqueue(Integer.toUnsignedLong(source));
        int visited = 0;

        while (!queue.isEmpty()) {
            // Polls interruption when visited is 0, 1024, 2048 and so on, including on the very
            // first dequeue.
            if ((visited++ & 1023) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            long packed = queue.dequeueLong();
            // The low 32 bits hold the index and the high 32 bits the cost. For example, cost 5
            // and index 7 pack to 5 << 32 | 7, so with non-negative costs the heap orders entries
            // by cost first.
            int index = (int) packed;
            int cost = (int) (packed >>> 32);
            // Skips outdated entries superseded by a cheaper cost queued later.
            if (cost != distances.get(index)) continue;
            for (Direction direction : DIRECTIONS) {
                int next = grid.neighbor(index, direction);
                // A negative neighbour index means the step leaves the grid.
                if (next < 0) continue;
                int edgeCost = traversal.traversalCost(
                    index,
                    next,
                    direction,
                    medium,
                    mode,
                    profile
                );
                if (edgeCost == Integer.MAX_VALUE) continue;
                int total = cost + edgeCost;
                // Example: with maxCost 8, a cell at 6 and an edge of 3 give 9, which is rejected.
                // Equal-cost alternatives are also skipped, so the first recorded route stands.
                if (total > maxCost || total >= distances.get(next)) continue;
                distances.put(next, total);
                queue.enqueue(((long) total << 32) | Integer.toUnsignedLong(next));
            }
        }

        // The map is handed over without copying, and the timer scope closes as this return leaves
        // the block.
        return new IndexedAcousticDistanceField(grid, distances);
        }
    }
}
