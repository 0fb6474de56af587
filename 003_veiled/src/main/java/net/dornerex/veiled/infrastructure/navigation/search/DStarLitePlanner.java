/*
 * Plans incremental routes over a prepared navigation graph with D* Lite, searching backward from
 * the goal nodes so that g and rhs hold each node's cost to the nearest goal. The constructor
 * marks the goal nodes and seeds them. repairAndExtract then expands the open queue within a
 * budget and walks the settled costs from the start to build a route. Between searches, moveStart,
 * access and obstruction only record changes and mark affected nodes inconsistent; the next
 * repairAndExtract does the repair. Queue entries are invalidated lazily through per-node version
 * numbers rather than removed.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBoundaryClearance;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationNode;
import net.dornerex.veiled.infrastructure.navigation.graph.PreparedNavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.minecraft.world.phys.Vec3;

public final class DStarLitePlanner {

    private static final double INF = Double.POSITIVE_INFINITY;
    private final PreparedNavigationGraph prepared;
    private final NavigationEdgeCosts costs;
    /**
     * Current cost-to-goal estimate per node id, infinite until the node is expanded.
     */
    private final double[] g;
    /**
     * One-step lookahead: 0 for goals, otherwise the minimum of edge cost plus successor g; a node
     * is consistent when g equals rhs.
     */
    private final double[] rhs;
    /**
     * Bumped whenever a node is queued, popped or updated; a queue entry is live only while its
     * version still matches, so older entries are skipped by discardStale.
     */
    private final int[] versions;
    /**
     * Node ids whose position lies in the target region, and in the boundary when one is given;
     * their rhs stays 0.
     */
    private final BitSet goals = new BitSet();
    private final PriorityQueue<Entry> open = new PriorityQueue<>(Comparator.comparing(Entry::key));
    private int start;
    /**
     * lastStart is the start at the last km update, and km sums heuristic distances between
     * successive starts, so keys queued earlier stay comparable without re-keying the whole queue.
     */
    private int lastStart;
    private double km;
    /**
     * Set once a search completes, so later calls are counted and timed as repairs instead of
     * initial searches.
     */
    private boolean initialized;
    private int lastExpansions;

    public DStarLitePlanner(
            PreparedNavigationGraph prepared,
            PositionRegion target,
            int start,
            NavigationAccessSnapshot access
    ) {
        this(prepared, target, start, access, null);
    }

    public DStarLitePlanner(
            PreparedNavigationGraph prepared,
            PositionRegion target,
            int start,
            NavigationAccessSnapshot access,
            CompiledMovementPlan boundary
    ) {
        this.prepared = Objects.requireNonNull(prepared);
        // The clearance predicate is built only when the boundary has volumes; null means edges
        // are not checked against a boundary. It tests each edge's passage from its source node's
        // position.
        costs = new NavigationEdgeCosts(
                access,
                boundary == null || boundary.volumes().isEmpty()
                        ? null
                        : edge -> NavigationBoundaryClearance.allows(
                boundary,
                prepared.graph().nodes().get(edge.from()).position(),
                edge.passage()
        )
        );
        int size = prepared.graph().nodes().size();
        g = new double[size];
        rhs = new double[size];
        versions = new int[size];
        Arrays.fill(g, INF);
        Arrays.fill(rhs, INF);
        for (NavigationNode node : prepared.graph().nodes()) {
            Vec3 p = node.position();
            if (target.target().contains(p.x, p.y, p.z)
                    && (boundary == null
                    || boundary.contains(NavigationBoundaryClearance.body(p.x, p.z)))
            ) {
                goals.set(node.id());
            }
        }
        lastStart = start;
        this.start = start;
        // Seeds every goal as inconsistent (rhs 0, g infinite) so the first search expands outward
        // from the goals.
        for (int goal = goals.nextSetBit(0); goal >= 0; goal = goals.nextSetBit(goal + 1)) {
            rhs[goal] = 0.0;
            insert(goal);
        }
    }

    public boolean hasGoals() {
        return !goals.isEmpty();
    }

    /**
     * Only keys change here, with no repair. Example: moving the start to a node 3.0 away adds 3.0
     * to km, offsetting how much the heuristic in older keys may have dropped.
     */
    public void moveStart(int next) {
        if (next == start)
            return;
        km += heuristic(lastStart, next);
        lastStart = next;
        start = next;
    }

    /**
     * Only the source nodes of the edges the caller passes as changed get their rhs recomputed;
     * other edges are not re-evaluated.
     */
    public void access(NavigationAccessSnapshot next, Collection<NavigationEdge> changed) {
        costs.access(next);
        updateChanged(changed);
    }

    /**
     * Only the source node's rhs depends on this edge's cost, so that node alone is updated.
     */
    public void obstruction(NavigationEdge edge, boolean blocked) {
        costs.obstruction(edge, blocked);
        updateVertex(edge.from());
    }

    /**
     * A budget below 1 is raised to 1 so every call makes progress. An incomplete search keeps the
     * queue, and a later call resumes it; initialized stays false until a search completes. No
     * goals, or an infinite g at the start after convergence, yields Unreachable.
     */
    public NavigationSearchResult repairAndExtract(int expansionBudget) {
        PerformanceStage stage = initialized ? PerformanceStage.NAVIGATION_DSTAR_REPAIR
                : PerformanceStage.NAVIGATION_DSTAR_INITIAL;
        PerformanceCounter counter = initialized ? PerformanceCounter.NAVIGATION_DSTAR_REPAIRS
                : PerformanceCounter.NAVIGATION_DSTAR_INITIAL_SEARCHES;
        PerformanceRegistry.shared.add(counter, 1);
        try (var ignored = PerformanceTimer.start(stage)) {
            if (!hasGoals())
                return new NavigationSearchResult.Unreachable();
            boolean complete = computeShortestPath(Math.max(1, expansionBudget));
            PerformanceRegistry.shared.add(
                    PerformanceCounter.NAVIGATION_DSTAR_EXPANSIONS,
                    lastExpansions
            );
            if (!complete) {
                PerformanceRegistry.shared.add(
                        PerformanceCounter.NAVIGATION_DSTAR_INCOMPLETE_TASKS,
                        1
                );
                return new NavigationSearchResult.Incomplete();
            }
            initialized = true;
            if (!Double.isFinite(g[start])) {
                return new NavigationSearchResult.Unreachable();
            }
            return new NavigationSearchResult.Found(extract());
        }
    }

    /**
     * Descends greedily from the start, taking at each node the outgoing edge with the lowest edge
     * cost plus successor g, with ties going to the lower target id, until a goal is reached. It
     * relies on g having converged: a node with no finite choice, or a step that would revisit a
     * node, throws IllegalStateException rather than looping.
     */
    public NavigationRoutePlan extract() {
        ArrayList<Integer> nodes = new ArrayList<>();
        ArrayList<NavigationEdge> edges = new ArrayList<>();
        ArrayList<Vec3> route = new ArrayList<>();
        ArrayList<TraversalType> segments = new ArrayList<>();
        BitSet seen = new BitSet(g.length);
        int current = start;
        nodes.add(current);
        route.add(prepared.graph().nodes().get(current).position());
        seen.set(current);
        while (!goals.get(current)) {
            NavigationEdge best = null;
            double bestValue = INF;
            for (NavigationEdge edge : prepared.graph().adjacency().get(current)) {
                double value = costs.cost(edge) + g[edge.to()];
                if (value < bestValue
                        || (value == bestValue && best != null && edge.to() < best.to())) {
                    bestValue = value;
                    best = edge;
                }
            }
            if (best == null
                    || !Double.isFinite(bestValue)
                    || seen.get(best.to())
            ) {
                throw new IllegalStateException("D* Lite route reconstruction failed");
            }
            edges.add(best);
            nodes.add(best.to());
            seen.set(best.to());
            // Each passage waypoint gets one segment of the edge's traversal type, which keeps
            // segments one shorter than the route that starts at the start position.
            for (Vec3 waypoint : best.passage()) {
                route.add(waypoint);
                segments.add(best.traversal());
            }
            if (route.size() > NavigationRoute.MAX_WAYPOINTS) {
                throw new IllegalStateException("Navigation route exceeds waypoint limit");
            }
            current = best.to();
        }
        NavigationRoute raw = new NavigationRoute(route, segments);
        // The same unsmoothed route serves as both the raw route and the display route.
        return new NavigationRoutePlan(nodes, edges, raw, raw);
    }

    private void updateChanged(Collection<NavigationEdge> changed) {
        // The BitSet merges edges that share a source, so each node is updated once, in ascending
        // id order.
        BitSet affected = new BitSet(g.length);
        for (NavigationEdge edge : changed)
            affected.set(edge.from());
        for (int node = affected.nextSetBit(0); node >= 0; node = affected.nextSetBit(node + 1)) {
            updateVertex(node);
        }
    }

    private boolean computeShortestPath(int budget) {
        int expanded = 0;
        lastExpansions = 0;
        // Runs while the best queued key is below the start's key or the start is inconsistent; an
        // empty queue reads as an infinite key.
        while (topKey().compareTo(calculateKey(start)) < 0 || Double.compare(rhs[start], g[start]) != 0) {
            if (Thread.currentThread().isInterrupted())
                throw new CancellationException();
            // Out of budget: returns false and leaves the queue in place for a later resume.
            if (expanded >= budget) {
                lastExpansions = expanded;
                return false;
            }
            Entry entry = popValid();
            // No live entry while the loop condition still holds means the version bookkeeping is
            // broken.
            if (entry == null)
                throw new IllegalStateException("Inconsistent D* Lite priority queue");
            int u = entry.node();
            Key current = calculateKey(u);
            // An entry keyed before km grew is outdated, so it is requeued with its fresh key
            // instead of being expanded.
            if (entry.key().compareTo(current) < 0) {
                insert(u);
            } else if (g[u] > rhs[u]) {
                g[u] = rhs[u];
                prepared.reverseIndex().forEachPredecessor(u, this::updateVertex);
            } else {
                g[u] = INF;
                updateVertex(u);
                prepared.reverseIndex().forEachPredecessor(u, this::updateVertex);
            }
            expanded++;
        }
        lastExpansions = expanded;
        return true;
    }

    /**
     * Example: edges of cost 2 to a node with g 5 and cost 1 to a node with g 7 give rhs min(7, 8)
     * = 7. Bumping the version drops any queued entry, and the node is requeued only while g and
     * rhs still differ.
     */
    private void updateVertex(int u) {
        if (!goals.get(u)) {
            double best = INF;
            for (NavigationEdge edge : prepared.graph().adjacency().get(u)) {
                best = Math.min(best, costs.cost(edge) + g[edge.to()]);
            }
            rhs[u] = best;
        }
        versions[u]++;
        if (Double.compare(g[u], rhs[u]) != 0)
            insert(u);
    }

    /**
     * The pre-increment makes this new entry the only live one for the node.
     */
    private void insert(int node) {
        int version = ++versions[node];
        open.add(new Entry(node, calculateKey(node), version));
    }

    private Entry popValid() {
        discardStale();
        if (open.isEmpty())
            return null;
        Entry entry = open.remove();
        // Bumping after removal marks the node as no longer queued, so any copies still in the
        // heap are stale.
        versions[entry.node()]++;
        return entry;
    }

    private Key topKey() {
        discardStale();
        return open.isEmpty() ? new Key(INF, INF)
                : open.peek().key();
    }

    private void discardStale() {
        while (!open.isEmpty() && open.peek().version() != versions[open.peek().node()]) {
            open.remove();
        }
    }

    /**
     * Example: g 10, rhs 6, heuristic 4 and km 1 give the key (11, 6); the second part breaks
     * ties.
     */
    private Key calculateKey(int node) {
        double best = Math.min(g[node], rhs[node]);
        return new Key(
                best + heuristic(start, node) + km,
                best
        );
    }

    private double heuristic(int a, int b) {
        return prepared.graph().nodes().get(a).position()
                .distanceTo(prepared.graph().nodes().get(b).position());
    }

    /**
     * Compared lexicographically with Double.compare, so infinite keys sort last.
     */
    private record Key(
            double first,
            double second
    ) implements Comparable<Key> {

        @Override
        public int compareTo(Key other) {
            int firstOrder = Double.compare(first, other.first);
            return firstOrder != 0
                    ? firstOrder
                    : Double.compare(second, other.second);
        }
    }

    /**
     * Carries the version the node had when the entry was queued.
     */
    private record Entry(
            int node,
            Key key,
            int version
    ) {
    }
}
