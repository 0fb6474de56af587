/*
 * Directed edge from node index from to node index to, carrying its traversal kind, cost, passage
 * points and the portal ids it depends on.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public record NavigationEdge(int from, int to, TraversalType traversal,
        double cost, List<Vec3> passage, List<Integer> portals) {
    public NavigationEdge {
        Objects.requireNonNull(traversal);
        // List.copyOf gives immutable lists and rejects a null list or null elements.
        passage = List.copyOf(passage);
        portals = List.copyOf(portals);
    }

    /**
     * Uses WALK as the traversal.
     */
    public NavigationEdge(int from, int to, double cost,
            List<Vec3> passage, List<Integer> portals) {
        this(from, to, TraversalType.WALK, cost, passage, portals);
    }
}
