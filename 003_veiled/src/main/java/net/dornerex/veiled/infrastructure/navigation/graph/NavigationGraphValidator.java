/*
 * Checks navigation graphs in two stages. validate enforces structural limits on the header, nodes
 * and edges whenever a NavigationGraph is constructed. validateDestinations proves that every
 * required region can be reached from the first region and can lead back to it. It searches
 * forward edges breadth-first from a start node, searches the NavigationReverseIndex from the same
 * node, and accepts a region only if some node inside it is found by both searches. Long loops
 * call checkInterrupted, so a cancelled thread ends with CancellationException, and an optional
 * caller checkpoint runs every 256 steps.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class NavigationGraphValidator {
    /**
     * Limits on node count and on total edges across all adjacency lists. The edge limit is
     * checked while edges are counted, so validation stops at the first edge past it.
     */
    public static final int MAX_NODES = 1_000_000;
    public static final int MAX_EDGES = 12_000_000;

    private NavigationGraphValidator() {}

    static void validate(long revision, String profile,
            List<NavigationNode> nodes, List<List<NavigationEdge>> adjacency,
            List<BlockPos> portals) {
        // Header rules: a non-negative revision, the single accepted movement profile, at most
        // MAX_NODES nodes, exactly one adjacency list per node and at most 65536 portals.
        if (revision < 0L || !NavigationGraph.STANDARD_PLAYER.equals(profile)
                || nodes.size() > MAX_NODES || adjacency.size() != nodes.size()
                || portals.size() > 65536) {
            throw new IllegalArgumentException("Invalid navigation graph header");
        }
        long edgeCount = 0L;
        for (int index = 0; index < nodes.size(); index++) {
            checkInterrupted(index);
            // A node's id must equal its list index, which lets ids be used directly as indexes
            // into nodes and adjacency. Its position must pass finite.
            if (nodes.get(index).id() != index || !finite(nodes.get(index).position())) {
                throw new IllegalArgumentException("Invalid navigation node");
            }
            if (adjacency.get(index).size() > 256) {
                throw new IllegalArgumentException("Navigation node has too many edges");
            }
            for (NavigationEdge edge : adjacency.get(index)) {
                edgeCount++;
                // An edge must start at its owner and end at an existing node. Its cost must be
                // positive, finite and no shorter than the straight-line distance between its
                // endpoints, with 1e-9 allowed for rounding. It needs one to four finite passage
                // points, the last exactly equal to the target's position, and at most 16 portal
                // ids, each inside the portal list. WALK must join two GROUND nodes, and CLIMB
                // needs a LADDER node at one end or the other.
                if (edgeCount > MAX_EDGES || edge.from() != index
                        || edge.to() < 0 || edge.to() >= nodes.size()
                        || !Double.isFinite(edge.cost()) || edge.cost() <= 0D
                        || edge.passage().isEmpty() || edge.passage().size() > 4
                        || edge.portals().size() > 16
                        || edge.passage().stream().anyMatch(point -> !finite(point))
                        || !edge.passage().getLast().equals(nodes.get(edge.to()).position())
                        || edge.cost() + 1.0E-9D < nodes.get(index).position()
                                .distanceTo(nodes.get(edge.to()).position())
                        || (edge.traversal() == TraversalType.WALK
                                && (nodes.get(index).kind() != NavigationNodeKind.GROUND
                                || nodes.get(edge.to()).kind() != NavigationNodeKind.GROUND))
                        || (edge.traversal() == TraversalType.CLIMB
                                && nodes.get(index).kind() != NavigationNodeKind.LADDER
                                && nodes.get(edge.to()).kind() != NavigationNodeKind.LADDER)
                        || edge.portals().stream().anyMatch(id -> id < 0 || id >= portals.size())) {
                    throw new IllegalArgumentException("Invalid navigation edge");
                }
            }
        }
    }

    static void checkInterrupted(int index) {
        // Reads the interrupt flag only when index is a multiple of 256 (0, 256, 512 …), which
        // keeps tight loops cheap. The flag is read, not cleared.
        if ((index & 0xFF) == 0 && Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    static void checkInterrupted(int index, Runnable checkpoint) {
        // Runs the checkpoint on the same 256-step schedule before the interrupt check, so a
        // checkpoint that throws stops the work first.
        if ((index & 0xFF) == 0) {
            checkpoint.run();
        }
        checkInterrupted(index);
    }

    private static boolean finite(Vec3 point) {
        // Rejects null and non-finite coordinates, limits x and z to ±3.0E7 and limits y to ±4096.
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z)
                && Math.abs(point.x) <= 3.0E7D
                && Math.abs(point.z) <= 3.0E7D
                && Math.abs(point.y) <= 4096.0D;
    }

    public static void validateDestinations(NavigationGraph graph,
            List<PositionRegion> destinations) {
        validateDestinations(graph, destinations, () -> { });
    }

    public static void validateDestinations(NavigationGraph graph,
            List<PositionRegion> destinations,
            Runnable checkpoint) {
        // Null regions are dropped. The first remaining region is the origin, and the final loop
        // also checks it as a destination.
        List<PositionRegion> required = destinations.stream()
                .filter(Objects::nonNull)
                .toList();
        if (required.isEmpty()) {
            return;
        }
        int start = -1;
        // Since ids match list order, the start is the lowest-id node inside the origin region.
        for (NavigationNode node : graph.nodes()) {
            checkInterrupted(node.id(), checkpoint);
            if (contains(required.getFirst(), node.position())) {
                start = node.id();
                break;
            }
        }
        if (start < 0) {
            throw destinationFailure("origin_invalid", required.getFirst());
        }

        // For every node, the reverse index lists the nodes that have an edge into it.
        NavigationReverseIndex reverse = NavigationReverseIndex.build(graph, checkpoint);
        BitSet forward = new BitSet(graph.nodes().size());
        BitSet backward = new BitSet(graph.nodes().size());
        // One queue sized to the node count serves both searches. A node's bit is set before it is
        // enqueued, so it is enqueued at most once per search and count never exceeds the array
        // length.
        int[] queue = new int[graph.nodes().size()];
        int count = 1;
        forward.set(start);
        queue[0] = start;
        for (int head = 0; head < count; head++) {
            checkInterrupted(head, checkpoint);
            for (NavigationEdge edge : graph.adjacency().get(queue[head])) {
                if (!forward.get(edge.to())) {
                    forward.set(edge.to());
                    queue[count++] = edge.to();
                }
            }
        }
        // The backward search restarts the queue at index 0 and overwrites entries from the
        // forward pass before reading them.
        backward.set(start);
        queue[0] = start;
        count = 1;
        int[] offsets = reverse.offsets();
        int[] predecessors = reverse.predecessors();
        int visited = 0;
        for (int head = 0; head < count; head++) {
            int node = queue[head];
            for (int incoming = offsets[node]; incoming < offsets[node + 1]; incoming++) {
                // Counts incoming edges visited rather than nodes, so the checkpoint cadence
                // follows the work actually done.
                checkInterrupted(visited++, checkpoint);
                int predecessor = predecessors[incoming];
                if (!backward.get(predecessor)) {
                    backward.set(predecessor);
                    queue[count++] = predecessor;
                }
            }
        }
        // A node found by both searches is reachable from the start and can get back to it. A
        // region passes only if it contains such a node, so a region entered only by a one-way
        // edge fails.
        for (PositionRegion target : required) {
            boolean reachable = false;
            for (NavigationNode node : graph.nodes()) {
                checkInterrupted(node.id(), checkpoint);
                if (forward.get(node.id()) && backward.get(node.id())
                        && contains(target, node.position())) {
                    reachable = true;
                    break;
                }
            }
            if (!reachable) {
                throw destinationFailure("destination_unreachable", target);
            }
        }
    }

    private static boolean contains(PositionRegion target, Vec3 point) {
        return target.target().contains(point.x, point.y, point.z);
    }

    /**
     * Issue code is map.navigation.<code>. The arguments are the region's x, y and z as text, and
     * the location is the block containing that point.
     */
    private static MapCompilationException destinationFailure(
            String code, PositionRegion target) {
        return new MapCompilationException(
                new ValidationIssue(
                        IssueSeverity.ERROR,
                        "map.navigation." + code,
                        "navigation.destinations",
                        List.of(
                                Double.toString(target.x()),
                                Double.toString(target.y()),
                                Double.toString(target.z())
                        ),
                        IssueLocation.from(
                                BlockPos.containing(
                                        target.x(),
                                        target.y(),
                                        target.z()
                                )
                        )
                )
        );
    }
}
