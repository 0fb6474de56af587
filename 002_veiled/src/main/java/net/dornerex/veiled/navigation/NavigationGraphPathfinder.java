/*
 * Finds a least-cost route through a navigation graph using Dijkstra's algorithm over a priority
 * queue of Candidate entries, skipping edges denied by the access snapshot or blocked by
 * obstacles. The find overloads build a prepared graph on every call and reduce the outcome to a
 * route or NavigationRoute.EMPTY, while search takes an already prepared graph and reports
 * Unreachable, NoStartingNode or Found. The route is rebuilt by walking predecessor edges back
 * from the first target node removed from the queue.
 */
package net.dornerex.veiled.navigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.map.PositionRegion;
import net.minecraft.world.phys.Vec3;

public final class NavigationGraphPathfinder {
    /**
     * Searches with no obstacles.
     */
    public NavigationRoute find(NavigationGraph graph, NavigationAccessSnapshot access, Vec3 start,
                                PositionRegion target) {
        return find(graph, access, start, target, NavigationObstacles.EMPTY);
    }

    public NavigationRoute find(NavigationGraph graph, NavigationAccessSnapshot access, Vec3 start,
                                PositionRegion target, NavigationObstacles obstacles) {
        // Builds the prepared graph anew for each call; any non-Found result becomes an empty
        // route.
        NavigationSearchResult result = search(PreparedNavigationGraph.build(graph), access, start, target, obstacles);
        return result instanceof NavigationSearchResult.Found found ? found.route() : NavigationRoute.EMPTY;
    }

    public NavigationSearchResult search(PreparedNavigationGraph prepared, NavigationAccessSnapshot access,
                                         Vec3 start, PositionRegion target, NavigationObstacles obstacles) {
        try (PerformanceTimer.Scope timer = PerformanceTimer.start(PerformanceStage.NAVIGATION_SEARCH)) {
        NavigationGraph graph = prepared.graph();
        // A denied access snapshot ends the search before any node is looked up.
        if (!access.permitted()) {
            return new NavigationSearchResult.Unreachable();
        }
        // The start is the nearest node according to the spatial index, taking obstacles into
        // account; a negative result means none qualified.
        int startNode = prepared.spatialIndex().nearest(graph, start, obstacles);
        if (startNode < 0) {
            return new NavigationSearchResult.NoStartingNode();
        }
        // Entries are never updated in place; a cheaper path adds a new entry, which is why older
        // ones are skipped below.
        var queue = new PriorityQueue<Candidate>(java.util.Comparator.comparingDouble(Candidate::cost));
        double[] costs = new double[graph.nodes().size()];
        Arrays.fill(costs, Double.POSITIVE_INFINITY);
        // Holds the edge that reached each node on its best known path; null for the start and for
        // unreached nodes.
        NavigationEdge[] previous = new NavigationEdge[costs.length];
        costs[startNode] = 0.0;
        queue.add(new Candidate(startNode, 0.0));
        int processed = 0;
        while (!queue.isEmpty()) {
            // Interruption is polled once every 256 removals.
            if ((processed++ & 255) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            Candidate current = queue.remove();
            // Skip stale queue entries superseded by a cheaper cost
            if (current.cost() != costs[current.id()]) {
                continue;
            }
            Vec3 position = graph.nodes().get(current.id()).position();
            // Entries leave the queue in cost order, and the validator rejects edges costing zero
            // or less, so the first node removed inside the target is reached by a cheapest path.
            if (target.target().contains(position.x, position.y, position.z)) {
                var edges = new ArrayList<NavigationEdge>();
                // Walks predecessor edges back until the start node, whose entry is null.
                for (int id = current.id(); previous[id] != null; id = previous[id].from()) {
                    edges.add(previous[id]);
                }
                Collections.reverse(edges);
                var route = new ArrayList<Vec3>();
                // The route begins at the start node's position rather than the raw start vector;
                // each passage ends at its edge's target node, so appending them gives a
                // continuous path.
                route.add(graph.nodes().get(startNode).position());
                var segments = new ArrayList<TraversalType>();
                for (NavigationEdge edge : edges) {
                    route.addAll(edge.passage());
                    // One traversal type per passage point, so segments always holds one entry
                    // fewer than route.
                    segments.addAll(Collections.nCopies(edge.passage().size(), edge.traversal()));
                    if (route.size() > 4_096) {
                        throw new IllegalStateException("Navigation route exceeds waypoint limit");
                    }
                }
                return new NavigationSearchResult.Found(new NavigationRoute(route, segments));
            }
            for (NavigationEdge edge : graph.adjacency().get(current.id())) {
                if (!access.allows(edge) || !obstacles.allows(position, edge.passage())) {
                    continue;
                }
                double cost = current.cost() + edge.cost();
                if (cost < costs[edge.to()]) {
                    costs[edge.to()] = cost;
                    previous[edge.to()] = edge;
                    queue.add(new Candidate(edge.to(), cost));
                }
            }
        }
        return new NavigationSearchResult.Unreachable();
        }
    }

}
