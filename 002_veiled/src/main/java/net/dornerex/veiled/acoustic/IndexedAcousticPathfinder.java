/*
 * Runs a Dijkstra search outward from one grid cell, asking the traversal for each step's cost in
 * a single medium and mode. It returns the lowest cost of each reachable cell as a distance field.
 * Totals above 30 are never recorded, which bounds how far a search spreads.
 */
package net.dornerex.veiled.acoustic;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongHeapPriorityQueue;

import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.minecraft.core.Direction;

public final class IndexedAcousticPathfinder {
    private static final Direction[] DIRECTIONS = Direction.values();

    public IndexedAcousticDistanceField search(AcousticGrid grid, IndexedAcousticTraversal traversal,
                                               int source, AcousticMedium medium, AcousticMode mode) {
        try (var ignored = PerformanceTimer.start(PerformanceStage.ACOUSTIC_RUNTIME_SEARCH)) {
            Int2IntOpenHashMap distances = new Int2IntOpenHashMap();
            distances.defaultReturnValue(Integer.MAX_VALUE);
            // A source outside the requested medium yields an empty field.
            if (source < 0 || traversal.mediumAt(source, mode) != medium) {
                return new IndexedAcousticDistanceField(grid, distances);
            }
            LongHeapPriorityQueue queue = new LongHeapPriorityQueue();
            distances.put(source, 0);
            // Entries pack the cost into the high 32 bits and the index into the low 32, so the
            // heap orders by cost first.
            queue.enqueue(Integer.toUnsignedLong(source));
            int visited = 0;
            while (!queue.isEmpty()) {
                // The check runs on the first pass and then every 1,024th, so an interrupted
                // search stops without testing on every cell.
                if ((visited++ & 1_023) == 0 && Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                long current = queue.dequeueLong();
                int index = (int)current;
                int cost = (int)(current >>> 32);
                // An entry whose cost differs from the recorded one was superseded by a cheaper
                // path, so it is dropped instead of expanded.
                if (cost != distances.get(index)) {
                    continue;
                }
                for (Direction direction : DIRECTIONS) {
                    int next = grid.neighbor(index, direction);
                    if (next < 0) {
                        continue;
                    }
                    int edge = traversal.traversalCost(index, next, direction, medium, mode);
                    if (edge == Integer.MAX_VALUE) {
                        continue;
                    }
                    int total = cost + edge;
                    // Example: plain steps cost 1 and portal or border entries cost 6, so five
                    // plain steps plus one door total 11; a total of 31 is dropped.
                    if (total > 30
                            || total >= distances.get(next)) {
                        continue;
                    }
                    distances.put(next, total);
                    queue.enqueue(((long) total << 32) | Integer.toUnsignedLong(next));
                }
            }
            return new IndexedAcousticDistanceField(grid, distances);
        }
    }
}
