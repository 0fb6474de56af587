/*
 * Bundles a graph with the spatial, reverse and portal indexes built from it, plus a record of
 * their sizes. build constructs the three indexes in turn from the same graph and reads their
 * counts into IndexShape.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

public record PreparedNavigationGraph(NavigationGraph graph,
                                      NavigationSpatialIndex spatialIndex,
                                      NavigationReverseIndex reverseIndex,
                                      NavigationPortalEdgeIndex portalEdgeIndex,
                                      PreparedNavigationGraph.IndexShape indexShape) {

    public static PreparedNavigationGraph build(NavigationGraph graph) {
        NavigationSpatialIndex spatial = NavigationSpatialIndex.build(graph);
        NavigationReverseIndex reverse = NavigationReverseIndex.build(graph);
        NavigationPortalEdgeIndex portals = NavigationPortalEdgeIndex.build(graph);
        // Spatial node ids equal the node count because each node sits in exactly one bucket.
        // Reverse offsets are the node count plus one, and predecessors equal the total edge
        // count.
        IndexShape shape = new IndexShape(
                graph.nodes().size(),
                spatial.bucketCount(),
                reverse.offsets().length,
                reverse.predecessors().length,
                portals.portalReferences(),
                portals.edgeCount(),
                graph.portals().size()
        );
        return new PreparedNavigationGraph(graph, spatial, reverse, portals, shape);
    }

    /// Derived-index shape and logical size. Unit and 32-bit payload estimates
    /// exclude JVM object headers, references, hash-map overhead and array
    /// alignment.
    public record IndexShape(long spatialNodeIds, long spatialBuckets,
                             long reverseOffsets, long reversePredecessors,
                             long portalEdgeReferences, long allEdgeReferences,
                             long portalSlots) {
        /**
         * Sum of all counted elements. For example, 10 nodes in 2 buckets, 30 edges, 5 portal
         * references and 4 portals give 10 + 2 + 11 + 30 + 5 + 30 + 4 = 92.
         */
        public long units() {
            return spatialNodeIds + spatialBuckets + reverseOffsets
                    + reversePredecessors + portalEdgeReferences
                    + allEdgeReferences + portalSlots;
        }

        /**
         * Counts only the int arrays at four bytes per element. For the example above that is 4 ×
         * (10 + 11 + 30) = 204 bytes.
         */
        public long primitivePayloadBytes() {
            return Integer.BYTES * (spatialNodeIds + reverseOffsets
                    + reversePredecessors);
        }
    }
}
