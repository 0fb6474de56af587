/*
 * Builds a compressed incoming-edge index, so each node's predecessors can be listed without
 * scanning the whole graph.
 */
package net.dornerex.veiled.navigation;

import java.util.List;
import java.util.function.IntConsumer;

public record NavigationReverseIndex(int[] offsets, int[] predecessors) {
    public static NavigationReverseIndex build(NavigationGraph graph) {
        // Counting pass: offsets[to + 1] counts the edges into each node, and the prefix sum below
        // turns these counts into start positions; for example, in-degrees 2,0,1 give offsets
        // 0,2,2,3.
        int[] offsets = new int[graph.nodes().size() + 1];
        for (List<NavigationEdge> outgoing : graph.adjacency()) {
            for (NavigationEdge edge : outgoing) {
                offsets[edge.to() + 1]++;
            }
        }
        for (int i = 1; i < offsets.length; i++) {
            offsets[i] += offsets[i - 1];
        }
        int[] predecessors = new int[offsets[offsets.length - 1]];
        // A copy of the start positions serves as a per-node write cursor, so the original offsets
        // stay intact as range bounds.
        int[] cursor = offsets.clone();
        for (int from = 0; from < graph.adjacency().size(); from++) {
            for (NavigationEdge edge : graph.adjacency().get(from)) {
                predecessors[cursor[edge.to()]++] = from;
            }
        }
        return new NavigationReverseIndex(offsets, predecessors);
    }

    /**
     * The predecessors of node lie in [offsets[node], offsets[node+1]); a node reached by two
     * edges from the same node is reported twice.
     */
    public void forEachPredecessor(int node, IntConsumer action) {
        for (int i = offsets[node]; i < offsets[node + 1]; i++) {
            action.accept(predecessors[i]);
        }
    }
}
