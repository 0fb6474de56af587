/*
 * Runs a Dijkstra search over block positions, taking step costs from AcousticTraversal, with
 * every total capped at 30. search returns the best cost to each reached position, and trace stops
 * at the target and rebuilds the path from predecessor links. Both searches return empty or
 * blocked at once when the source cell's medium under the mode differs from the source's own
 * medium. Stale queue entries are skipped instead of removed.
 */
package net.dornerex.veiled.acoustic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class AcousticPathfinder {
    private final AcousticTraversal traversal;

    public AcousticPathfinder(AcousticTopology topology, PortalStateTracker portals) {
        this(new AcousticTraversal(topology, portals));
    }

    public AcousticPathfinder(AcousticTraversal traversal) {
        this.traversal = traversal;
    }

    /**
     * Holds the cost at enqueue time, so a later, cheaper entry for the same position leaves this
     * one stale.
     */
    private record Node(BlockPos pos, int cost) {}

    public AcousticDistanceField search(AcousticLocation source, AcousticMode mode) {
        var distances = new HashMap<Long, Integer>();
        if (traversal.mediumAt(source.pos(), mode) != source.medium()) return new AcousticDistanceField(distances);
        var queue = new PriorityQueue<>(java.util.Comparator.comparingInt(Node::cost));
        distances.put(source.pos().asLong(), 0);
        queue.add(new Node(source.pos(), 0));

        while (!queue.isEmpty()) {
            var current = queue.remove();
            // A position can be queued several times as its cost drops, and only the entry
            // matching its recorded best cost is expanded.
            if (current.cost() != distances.get(current.pos().asLong())) continue;
            // The queue pops in ascending cost, so nothing cheaper can follow. Entries over 30 are
            // never enqueued, so this acts as a guard.
            if (current.cost() > 30) break;
            for (var direction : Direction.values()) {
                var neighbor = current.pos().relative(direction);
                // The step cost always uses the source's medium, and Integer.MAX_VALUE marks an
                // impassable move.
                int step = traversal.traversalCost(current.pos(), neighbor, direction, source.medium(), mode);
                if (step == Integer.MAX_VALUE) continue;
                int cost = current.cost() + step;
                // Only strict improvements are kept. For example, a current cost of 28 plus a step
                // of 3 gives 31, which is over the cap and dropped.
                if (cost > 30
                        || cost >= distances.getOrDefault(neighbor.asLong(), Integer.MAX_VALUE)) {
                    continue;
                }
                distances.put(neighbor.asLong(), cost);
                queue.add(new Node(neighbor, cost));
            }
        }
        return new AcousticDistanceField(distances);
    }

    public AcousticPathTrace trace(AcousticLocation source, AcousticLocation target, AcousticMode mode) {
        if (source.medium() != target.medium()) return AcousticPathTrace.blocked();
        if (traversal.mediumAt(source.pos(), mode) != source.medium()) return AcousticPathTrace.blocked();
        var distances = new HashMap<Long, Integer>();
        var previous = new HashMap<Long, Long>();
        var queue = new PriorityQueue<>(java.util.Comparator.comparingInt(Node::cost));
        var sourceId = source.pos().asLong();
        var targetId = target.pos().asLong();
        distances.put(sourceId, 0);
        queue.add(new Node(source.pos(), 0));
        while (!queue.isEmpty()) {
            var current = queue.remove();
            var currentId = current.pos().asLong();
            if (current.cost() != distances.get(currentId)) continue;
            if (current.cost() > 30) break;
            // The target is tested after the stale check, so its first valid pop carries the
            // cheapest cost.
            if (currentId == targetId) return reconstruct(sourceId, targetId, current.cost(), previous);
            for (var direction : Direction.values()) {
                var neighbor = current.pos().relative(direction);
                int step = traversal.traversalCost(current.pos(), neighbor, direction, source.medium(), mode);
                if (step == Integer.MAX_VALUE) continue;
                int cost = current.cost() + step;
                var neighborId = neighbor.asLong();
                if (cost > 30
                        || cost >= distances.getOrDefault(neighborId, Integer.MAX_VALUE)) {
                    continue;
                }
                distances.put(neighborId, cost);
                previous.put(neighborId, currentId);
                queue.add(new Node(neighbor, cost));
            }
        }
        return AcousticPathTrace.blocked();
    }

    /**
     * Walks predecessors from the target back to the source, then reverses, so the path starts at
     * the source and includes both ends. A broken chain yields blocked, and a source equal to the
     * target gives a one-cell path.
     */
    private AcousticPathTrace reconstruct(
            long sourceId, long targetId, int cost, Map<Long, Long> previous) {
        var path = new ArrayList<BlockPos>();
        var current = targetId;
        while (true) {
            path.add(BlockPos.of(current));
            if (current == sourceId) break;
            var predecessor = previous.get(current);
            if (predecessor == null) return AcousticPathTrace.blocked();
            current = predecessor;
        }
        Collections.reverse(path);
        return new AcousticPathTrace(cost, path);
    }
}
