/*
 * Bundles a graph with the spatial and reverse indexes that build derives from that same graph.
 */
package net.dornerex.veiled.navigation;

public record PreparedNavigationGraph(NavigationGraph graph, NavigationSpatialIndex spatialIndex,
        NavigationReverseIndex reverseIndex) {
    public static PreparedNavigationGraph build(NavigationGraph graph) {
        return new PreparedNavigationGraph(graph, NavigationSpatialIndex.build(graph),
                NavigationReverseIndex.build(graph));
    }
}
