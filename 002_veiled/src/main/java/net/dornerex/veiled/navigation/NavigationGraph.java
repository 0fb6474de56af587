/*
 * Immutable graph that copies its nodes, each adjacency list and the portal positions before the
 * validator checks them, so bad input fails at construction.
 */
package net.dornerex.veiled.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;

/** Validated navigation graph with per-node adjacency lists. */
public record NavigationGraph(long revision, String movementProfile, List<NavigationNode> nodes,
                              List<List<NavigationEdge>> adjacency, List<BlockPos> portals) {
    /**
     * This is the movement profile identifier for the standing-player graph.
     */
    public static final String STANDARD_PLAYER = "standing-player-0.6x1.8-v5";

    public NavigationGraph {
        nodes = List.copyOf(nodes);
        adjacency = adjacency.stream().map(List::copyOf).toList();
        portals = portals.stream().map(BlockPos::immutable).toList();
        NavigationGraphValidator.validate(revision, movementProfile, nodes, adjacency, portals);
    }
}
