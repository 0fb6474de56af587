/*
 * Finds a one-shot shortest route with Dijkstra's algorithm, from the graph node nearest the
 * origin to the first settled node inside the target region. Edges are skipped when the access
 * snapshot disallows them or the obstacles block their passage. The route is rebuilt from the
 * incoming edge recorded for each node and returned as a NavigationSearchResult; the find
 * overloads reduce anything but Found to NavigationRoute.EMPTY.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationObstacles;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.PreparedNavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.world.phys.Vec3;

public final class NavigationGraphPathfinder {

    /**
     * Passes NavigationObstacles.EMPTY, so only access limits which edges are used.
     */
    public NavigationRoute find(
            NavigationGraph graph,
            NavigationAccessSnapshot access,
            Vec3 origin,
            PositionRegion target
    ) {
        return find(graph, access, origin, target, NavigationObstacles.EMPTY);
    }

    /**
     * Builds a PreparedNavigationGraph on every call; callers with a prepared graph can call
     * search directly.
     */
    public NavigationRoute find(
            NavigationGraph graph,
            NavigationAccessSnapshot access,
            Vec3 origin,
            PositionRegion target,
            NavigationObstacles obstacles
    ) {
        NavigationSearchResult result = search(
                PreparedNavigationGraph.build(graph),
                access,
                origin,
                target,
                obstacles
        );
        return result instanceof NavigationSearchResult.Found found
                ? found.route()
                : NavigationRoute.EMPTY;
    }

    public NavigationSearchResult search(
            PreparedNavigationGraph prepared,
            NavigationAccessSnapshot access,
            Vec3 origin,
            PositionRegion target,
            NavigationObstacles obstacles
    ) {
        try (
                var ignored = PerformanceTimer.start(PerformanceStage.NAVIGATION_SEARCH)
        ) {
            NavigationGraph graph = prepared.graph();
            // A snapshot that is not permitted fails before any node lookup.
            if (!access.permitted()) {
                return new NavigationSearchResult.Unreachable();
            }
            int start = prepared.spatialIndex().nearest(graph, origin, obstacles);
            // A negative index from the spatial index means there is no usable start node for the
            // origin.
            if (start < 0)
                return new NavigationSearchResult.NoStartingNode();

            PriorityQueue<Candidate> queue = new PriorityQueue<>(Comparator.comparingDouble(Candidate::cost));
            // costs holds the best known cost per node id, and links holds the edge that reached
            // each node.
            double[] costs = new double[graph.nodes().size()];
            Arrays.fill(costs, Double.POSITIVE_INFINITY);
            NavigationEdge[] links = new NavigationEdge[costs.length];
            costs[start] = 0.0;
            queue.add(new Candidate(start, 0.0));
            int visited = 0;
            while (!queue.isEmpty()) {
                // Checks for interruption on the first pop and then every 256th, since visited
                // masked with 255 is zero at 0, 256, 512 and so on.
                if ((visited++ & 255) == 0 && Thread.currentThread().isInterrupted())
                    throw new CancellationException();
                Candidate current = queue.remove();
                // Lazy deletion: a candidate whose cost no longer matches the recorded best was
                // superseded by a cheaper push and is skipped.
                if (current.cost() != costs[current.id()])
                    continue;
                Vec3 point = graph.nodes().get(current.id()).position();
                // The goal is tested at pop time, so the first target node settled has minimal
                // cost. If the start lies in the target, the route is just the start position with
                // no segments.
                if (target.target().contains(point.x, point.y, point.z)) {
                    ArrayList<NavigationEdge> pieces = new ArrayList<>();
                    // Walks the recorded edges back from the reached node until a node has none,
                    // then reverses them into start-to-goal order.
                    for (int cursor = current.id(); links[cursor] != null; ) {
                        NavigationEdge edge = links[cursor];
                        pieces.add(edge);
                        cursor = edge.from();
                    }
                    Collections.reverse(pieces);
                    ArrayList<Vec3> route = new ArrayList<>();
                    route.add(graph.nodes().get(start).position());
                    ArrayList<TraversalType> segments
                            = new ArrayList<>();
                    // Each passage waypoint gets a segment of the edge's traversal type, which
                    // keeps segments one shorter than waypoints; the size check fails as soon as
                    // the limit is passed.
                    for (NavigationEdge piece : pieces) {
                        route.addAll(piece.passage());
                        segments.addAll(Collections.nCopies(
                                piece.passage().size(),
                                piece.traversal()
                        ));
                        if (route.size() > NavigationRoute.MAX_WAYPOINTS)
                            throw new IllegalStateException("Navigation route exceeds waypoint limit");
                    }
                    return new NavigationSearchResult.Found(new NavigationRoute(route, segments));
                }
                for (NavigationEdge edge : graph.adjacency().get(current.id())) {
                    // Obstacles are tested against the passage as it starts from the current
                    // node's position.
                    if (!(access.allows(edge) && obstacles.allows(point, edge.passage()))) {
                        continue;
                    }
                    double cost = current.cost() + edge.cost();
                    // The strict comparison keeps the first edge found when costs are equal.
                    if (cost < costs[edge.to()]) {
                        costs[edge.to()] = cost;
                        links[edge.to()] = edge;
                        queue.add(new Candidate(edge.to(), cost));
                    }
                }
            }
            // The queue ran out without settling any node in the target region.
            return new NavigationSearchResult.Unreachable();
        }
    }
}
