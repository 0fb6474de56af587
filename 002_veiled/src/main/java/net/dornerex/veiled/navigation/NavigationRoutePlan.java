/*
 * Bundles a search's node ids and edges with its raw and display routes, storing immutable copies
 * of both lists.
 */
package net.dornerex.veiled.navigation;

import java.util.List;

public record NavigationRoutePlan(
        List<Integer> nodeIds,
        List<NavigationEdge> edges,
        NavigationRoute rawRoute,
        NavigationRoute displayRoute
) {
    public NavigationRoutePlan {
        nodeIds = List.copyOf(nodeIds);
        edges = List.copyOf(edges);
    }
}
