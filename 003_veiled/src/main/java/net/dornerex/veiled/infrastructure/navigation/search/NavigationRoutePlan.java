/*
 * Bundles a planned route's node ids and edges, which are copied, with its raw and display routes.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.List;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;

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
