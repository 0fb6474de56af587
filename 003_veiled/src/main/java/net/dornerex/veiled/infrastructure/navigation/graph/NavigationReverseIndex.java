/*
 * Compressed incoming-edge lists: the predecessors of node n sit in predecessors from offsets[n]
 * up to, but not including, offsets[n+1]. build counts incoming edges per target, turns the counts
 * into prefix sums, then fills the slots in a second pass over the adjacency lists.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import java.util.function.IntConsumer;

public record NavigationReverseIndex(int[] offsets, int[] predecessors) {
    public static NavigationReverseIndex build(NavigationGraph graph) {
        return build(graph, () -> { });
    }

    static NavigationReverseIndex build(NavigationGraph graph, Runnable checkpoint) {
        int[] offsets = new int[graph.nodes().size() + 1];
        for (int from = 0; from < graph.adjacency().size(); from++) {
            NavigationGraphValidator.checkInterrupted(from, checkpoint);
            for (NavigationEdge edge : graph.adjacency().get(from)) {
                // Counts are stored one slot ahead, so after the prefix sum offsets[n] marks where
                // n's range starts.
                offsets[edge.to() + 1]++;
            }
        }
        for (int index = 1; index < offsets.length; index++) {
            NavigationGraphValidator.checkInterrupted(index, checkpoint);
            offsets[index] += offsets[index - 1];
        }
        int[] predecessors = new int[offsets[offsets.length - 1]];
        // Each target's write cursor starts at its offset. Sources are visited in ascending order,
        // so each range lists its predecessors ascending, with a repeat for every parallel edge.
        int[] cursor = offsets.clone();
        for (int from = 0; from < graph.adjacency().size(); from++) {
            NavigationGraphValidator.checkInterrupted(from, checkpoint);
            for (NavigationEdge edge : graph.adjacency().get(from)) {
                predecessors[cursor[edge.to()]++] = from;
            }
        }
        return new NavigationReverseIndex(offsets, predecessors);
    }

    public void forEachPredecessor(int node, IntConsumer action) {
        for (int incoming = offsets[node]; incoming < offsets[node + 1]; incoming++) {
            action.accept(predecessors[incoming]);
        }
    }
}
