/*
 * Holds the node and edge limits shared with the compiler and two checks. validate checks a
 * graph's structure (header, node ids and positions, every edge's bounds, geometry, cost and
 * traversal kind) and throws IllegalArgumentException on the first violation. validateDestinations
 * checks that each required position contains a node both reachable from and able to return to a
 * node of the first required position, using a forward breadth-first search over adjacency and a
 * backward one over a compressed reverse-edge index, and throws MapCompilationException otherwise.
 */
package net.dornerex.veiled.navigation;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class NavigationGraphValidator {
    public static final int MAX_NODES = 1_000_000;
    public static final int MAX_EDGES = 12_000_000;
    private NavigationGraphValidator() {
    }

    static void validate(long mapRevision, String profile, List<NavigationNode> nodes,
                         List<List<NavigationEdge>> adjacency, List<BlockPos> portals) {
        // The profile string must match the one the compiler writes; up to 65,536 portals are
        // accepted.
        if (mapRevision < 0 || !"standing-player-0.6x1.8-v5".equals(profile)
                || nodes.size() > MAX_NODES || adjacency.size() != nodes.size()
                || portals.size() > 65_536) {
            throw new IllegalArgumentException("Invalid navigation graph header");
        }
        long edgeCount = 0;
        for (int id = 0; id < nodes.size(); id++) {
            // Node ids must equal their list index, as the compiler assigns them.
            if (nodes.get(id).id() != id || !finite(nodes.get(id).position())) {
                throw new IllegalArgumentException("Invalid navigation node");
            }
            if (adjacency.get(id).size() > 256) {
                throw new IllegalArgumentException("Navigation node has too many edges");
            }
            for (NavigationEdge edge : adjacency.get(id)) {
                edgeCount++;
                // Each edge must start at this node, end inside the node range, have a finite
                // positive cost no smaller than the straight distance (with a 1e-9 tolerance for
                // rounding), carry 1 to 4 finite passage points ending exactly on the target, use
                // at most 16 in-range portals, join two ground nodes if it is a walk, and touch at
                // least one ladder node if it is a climb.
                if (edgeCount > MAX_EDGES || edge.from() != id
                        || edge.to() < 0 || edge.to() >= nodes.size()
                        || !Double.isFinite(edge.cost()) || edge.cost() <= 0
                        || edge.passage().isEmpty() || edge.passage().size() > 4
                        || edge.portals().size() > 16
                        || edge.passage().stream().anyMatch(point -> !finite(point))
                        || !edge.passage().getLast().equals(nodes.get(edge.to()).position())
                        || edge.cost() + 1.0e-9 < nodes.get(id).position().distanceTo(
                                nodes.get(edge.to()).position())
                        || (edge.traversal() == TraversalType.WALK
                                && (nodes.get(id).kind() != NavigationNodeKind.GROUND
                                        || nodes.get(edge.to()).kind() != NavigationNodeKind.GROUND))
                        || (edge.traversal() == TraversalType.CLIMB
                                && (nodes.get(id).kind() != NavigationNodeKind.LADDER
                                        && nodes.get(edge.to()).kind() != NavigationNodeKind.LADDER))
                        || edge.portals().stream().anyMatch(portal -> portal < 0 || portal >= portals.size())) {
                    throw new IllegalArgumentException("Invalid navigation edge");
                }
            }
        }
    }

    private static boolean finite(Vec3 point) {
        // Rejects null, NaN and infinite coordinates, horizontal coordinates beyond 30,000,000 in
        // magnitude and heights beyond 4,096.
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z) && Math.abs(point.x) <= 30_000_000
                && Math.abs(point.z) <= 30_000_000
                && Math.abs(point.y) <= 4_096;
    }

    public static void validateDestinations(NavigationGraph graph, List<PositionRegion> destinations) {
        // Null destinations are dropped, and with none left there is nothing to check.
        var required = destinations.stream().filter(Objects::nonNull).toList();
        if (required.isEmpty()) return;
        // The search origin is the lowest-id node inside the first destination; the compiler lists
        // the day spawn first when it is set.
        int start = graph.nodes().stream()
                .filter(node -> contains(required.getFirst(), node.position()))
                .mapToInt(NavigationNode::id).findFirst()
                .orElseThrow(() -> destinationFailure("origin_invalid", required.getFirst()));
        // Build a reverse adjacency index (incoming edges per node) in compressed form
        int[] incomingCounts = new int[graph.nodes().size() + 1];
        // Counts are stored one slot ahead so the prefix sum below yields start offsets. Example:
        // edges 0→2, 1→2, 2→0 over 3 nodes give counts [0,1,0,2], prefix [0,1,1,3], and node 2's
        // sources occupy indexes 1 to 2.
        for (List<NavigationEdge> edges : graph.adjacency()) {
            for (NavigationEdge edge : edges) incomingCounts[edge.to() + 1]++;
        }
        for (int to = 1; to < incomingCounts.length; to++) incomingCounts[to] += incomingCounts[to - 1];
        int[] incoming = new int[incomingCounts[incomingCounts.length - 1]];
        // A copy is advanced while filling, leaving incomingCounts holding each node's start
        // offset.
        int[] cursors = incomingCounts.clone();
        for (List<NavigationEdge> edges : graph.adjacency()) {
            for (NavigationEdge edge : edges) incoming[cursors[edge.to()]++] = edge.from();
        }
        var fromStart = new BitSet(graph.nodes().size());
        var toStart = new BitSet(graph.nodes().size());
        var pending = new IntArrayFIFOQueue();
        // Forward search: marks every node reachable from the origin.
        fromStart.set(start); pending.enqueue(start);
        while (!pending.isEmpty()) for (var edge : graph.adjacency().get(pending.dequeueInt()))
            if (!fromStart.get(edge.to())) { fromStart.set(edge.to()); pending.enqueue(edge.to()); }
        // The queue is empty after the forward search and is reused for the backward one over
        // incoming edges.
        toStart.set(start); pending.enqueue(start);
        while (!pending.isEmpty()) {
            int to = pending.dequeueInt();
            for (int cursor = incomingCounts[to]; cursor < incomingCounts[to + 1]; cursor++)
                if (!toStart.get(incoming[cursor])) { toStart.set(incoming[cursor]); pending.enqueue(incoming[cursor]); }
        }
        // A destination passes only if some node inside it lies in both sets, that is, in the
        // origin's strongly connected component.
        for (var target : required) {
            if (graph.nodes().stream().noneMatch(node -> fromStart.get(node.id())
                    && toStart.get(node.id())
                    && contains(target, node.position()))) {
                throw destinationFailure("destination_unreachable", target);
            }
        }
    }

    private static boolean contains(PositionRegion target, Vec3 position) { return target.target().contains(position.x, position.y, position.z); }

    /**
     * The issue carries the destination coordinates as arguments and the block containing them as
     * its location.
     */
    private static MapCompilationException destinationFailure(String suffix, PositionRegion target) {
        return new MapCompilationException(new net.dornerex.veiled.map.validation.ValidationIssue(
                net.dornerex.veiled.map.validation.IssueSeverity.ERROR,
                "map.navigation." + suffix, "navigation.destinations",
                List.of(Double.toString(target.x()), Double.toString(target.y()),
                        Double.toString(target.z())),
                net.dornerex.veiled.map.validation.IssueLocation.from(
                        net.minecraft.core.BlockPos.containing(target.x(), target.y(), target.z()))));
    }

}
