/*
 * Runs Dijkstra over block positions, either to build a distance field from one source or to trace
 * the cheapest path to one target. Both searches start only if the source position reports the
 * source's medium. They expand the six neighbouring positions using AcousticTraversal edge costs
 * and never record a cost above the profile's maxCost. The queue can hold outdated copies of a
 * position, and an entry whose cost differs from the recorded distance is skipped. trace also
 * records each position's predecessor so that reconstruct can walk back from target to source.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticLocation;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;
import net.dornerex.veiled.infrastructure.acoustic.runtime.PortalStateTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Pure Dijkstra implementation for acoustic grids. It contains no Minecraft level
 * or entity references.
 */
public final class AcousticPathfinder {
    private final AcousticTraversal traversal;

    public AcousticPathfinder(AcousticTopology topology, PortalStateTracker portals) {
        this(new AcousticTraversal(topology, portals));
    }

    public AcousticPathfinder(AcousticTraversal traversal) {
        this.traversal = traversal;
    }

    /**
     * Queue entry ordered by cost alone, so ties come out in no fixed order.
     */
    private record Node(BlockPos pos, int cost) {
    }

    public AcousticDistanceField search(AcousticLocation source, AcousticMode mode) {
        return search(source, mode, AcousticListeningProfile.PARTICIPANT);
    }

    public AcousticDistanceField search(
        AcousticLocation source,
        AcousticMode mode,
        AcousticListeningProfile profile
    ) {
        Map<Long, Integer> distances = new HashMap<>();
        // A source whose position is not in its declared medium yields an empty field, where every
        // costAt reports Integer.MAX_VALUE.
        if (traversal.mediumAt(source.pos(), mode, profile) != source.medium())
            return new AcousticDistanceField(distances);
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingInt(Node::cost));
        distances.put(source.pos().asLong(), 0);
        queue.add(new Node(source.pos(), 0));
        while (!queue.isEmpty()) {
            Node current = queue.remove();
            // Skips outdated entries left behind when a cheaper cost for the same position was
            // queued later.
            if (current.cost() != distances.get(current.pos().asLong())) continue;
            // Neighbours are already bounded below, so this stops the loop only when the source's
            // zero cost itself exceeds maxCost.
            if (current.cost() > profile.maxCost()) break;
            for (Direction direction : Direction.values()) {
                BlockPos next = current.pos().relative(direction);
                // Every edge is costed in the source's medium. Integer.MAX_VALUE means the step is
                // impassable.
                int edgeCost = traversal.traversalCost(
                    current.pos(), next, direction, source.medium(), mode, profile
                );
                if (edgeCost == Integer.MAX_VALUE) continue;
                int nextCost = current.cost() + edgeCost;
                // Example: with maxCost 10, a position at cost 7 and an edge of cost 4 give 11,
                // which is not recorded, so the neighbour stays unreached unless a cheaper route
                // appears.
                if (
                    nextCost <= profile.maxCost() &&
                    nextCost < distances.getOrDefault(next.asLong(), Integer.MAX_VALUE)
                ) {
                    distances.put(next.asLong(), nextCost);
                    queue.add(new Node(next, nextCost));
                }
            }
        }
        return new AcousticDistanceField(distances);
    }

    public AcousticPathTrace trace(
        AcousticLocation source,
        AcousticLocation target,
        AcousticMode mode
    ) {
        return trace(source, target, mode, AcousticListeningProfile.PARTICIPANT);
    }

    public AcousticPathTrace trace(
        AcousticLocation source,
        AcousticLocation target,
        AcousticMode mode,
        AcousticListeningProfile profile
    ) {
        // Ends in different media never connect, so the trace fails before any search.
        if (source.medium() != target.medium()) return AcousticPathTrace.blocked();
        if (traversal.mediumAt(source.pos(), mode, profile) != source.medium())
            return AcousticPathTrace.blocked();
        Map<Long, Integer> distances = new HashMap<>();
        Map<Long, Long> previous = new HashMap<>();
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingInt(Node::cost));
        long sourceKey = source.pos().asLong();
        long targetKey = target.pos().asLong();
        distances.put(sourceKey, 0);
        queue.add(new Node(source.pos(), 0));
        while (!queue.isEmpty()) {
            Node current = queue.remove();
            long currentKey = current.pos().asLong();
            if (current.cost() != distances.get(currentKey)) continue;
            if (current.cost() > profile.maxCost()) break;
            // The first current entry dequeued for the target carries its minimal cost, so the
            // search stops early here.
            if (currentKey == targetKey) return reconstruct(sourceKey, targetKey, current.cost(), previous);
            for (Direction direction : Direction.values()) {
                BlockPos next = current.pos().relative(direction);
                int edgeCost = traversal.traversalCost(
                    current.pos(), next, direction, source.medium(), mode, profile
                );
                if (edgeCost == Integer.MAX_VALUE) continue;
                int nextCost = current.cost() + edgeCost;
                long nextKey = next.asLong();
                if (
                    nextCost <= profile.maxCost() &&
                    nextCost < distances.getOrDefault(nextKey, Integer.MAX_VALUE)
                ) {
                    distances.put(nextKey, nextCost);
                    // The predecessor is overwritten whenever a cheaper route is found, so once
                    // the target is settled the chain follows the shortest path.
                    previous.put(nextKey, currentKey);
                    queue.add(new Node(next, nextCost));
                }
            }
        }
        // The queue drained without settling the target, so it is unreachable within maxCost.
        return AcousticPathTrace.blocked();
    }

    /**
     * Walks predecessors from target back to source, then reverses the list. Both endpoints are
     * included, so a source equal to the target yields a one-element path of cost zero.
     */
    private AcousticPathTrace reconstruct(
        long source, long target, int cost, Map<Long, Long> previous
    ) {
        List<BlockPos> reversed = new ArrayList<>();
        long current = target;
        while (true) {
            reversed.add(BlockPos.of(current));
            if (current == source) break;
            Long parent = previous.get(current);
            // A broken predecessor chain is reported as blocked rather than as a partial path.
            if (parent == null) return AcousticPathTrace.blocked();
            current = parent;
        }
        Collections.reverse(reversed);
        return new AcousticPathTrace(cost, reversed);
    }
}
