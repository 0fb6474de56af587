/*
 * Immutable navigation graph: nodes indexed by id, one outgoing edge list per node, and portal
 * block positions. NavigationGraphValidator checks all of them in the constructor, so a graph with
 * a bad shape is never created.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import java.util.List;

import net.minecraft.core.BlockPos;

public record NavigationGraph(long revision, String movementProfile, List<NavigationNode> nodes,
        List<List<NavigationEdge>> adjacency, List<BlockPos> portals) {
    public static final String STANDARD_PLAYER = "standing-player-0.6x1.8-v5";

    public NavigationGraph {
        nodes = List.copyOf(nodes);
        // Each inner list is copied on its own, so later changes to the caller's lists do not
        // reach the graph.
        adjacency = adjacency.stream().map(List::copyOf).toList();
        // Mutable positions are turned into immutable ones.
        portals = portals.stream().map(BlockPos::immutable).toList();
        NavigationGraphValidator.validate(
                revision,
                movementProfile,
                nodes,
                adjacency,
                portals
        );
    }
}
