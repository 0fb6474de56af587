/*
 * Immutable directed edge between node indices. The compact constructor requires a traversal and
 * copies the passage and portal lists, and the short constructor defaults the traversal to WALK.
 */
package net.dornerex.veiled.navigation;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Directed navigation edge; passage is its waypoint polyline. */
public record NavigationEdge(int from, int to, TraversalType traversal, double cost,
                             List<Vec3> passage, List<Integer> portals) {
    public NavigationEdge {
        Objects.requireNonNull(traversal);
        passage = List.copyOf(passage);
        portals = List.copyOf(portals);
    }

    public NavigationEdge(int from, int to, double cost, List<Vec3> passage, List<Integer> portals) {
        this(from, to, TraversalType.WALK, cost, passage, portals);
    }
}
