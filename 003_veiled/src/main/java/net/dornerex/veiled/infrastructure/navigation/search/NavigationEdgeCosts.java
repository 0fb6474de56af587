/*
 * Gives the planner each edge's traversal cost: the edge's own cost when the current access
 * snapshot allows it, it is not marked obstructed and it passes the optional boundary predicate,
 * otherwise infinity. The snapshot can be swapped and obstructions toggled at any time, and
 * callers then update the affected nodes themselves.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;

public final class NavigationEdgeCosts {

    private NavigationAccessSnapshot access;
    private final Predicate<NavigationEdge> boundary;
    /**
     * Caches boundary results by edge identity, filled lazily and never cleared, so each edge
     * instance is tested at most once.
     */
    private final IdentityHashMap<NavigationEdge, Boolean> clearance
            = new IdentityHashMap<>();
    private final Set<NavigationEdge> obstructed =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public NavigationEdgeCosts(NavigationAccessSnapshot access) {
        this(access, null);
    }

    NavigationEdgeCosts(
            NavigationAccessSnapshot access,
            Predicate<NavigationEdge> boundary
    ) {
        this.access = access;
        this.boundary = boundary;
    }

    public double cost(NavigationEdge edge) {
        // Because of short-circuit order, the boundary predicate is evaluated and cached only for
        // edges that access allows and that are not obstructed.
        boolean allowed = access.allows(edge) && !obstructed.contains(edge)
                && (boundary == null || clearance.computeIfAbsent(edge, boundary::test));
        return allowed ? edge.cost() : Double.POSITIVE_INFINITY;
    }

    public void access(NavigationAccessSnapshot next) {
        access = next;
    }

    public void obstruction(NavigationEdge edge, boolean blocked) {
        if (blocked)
            obstructed.add(edge);
        else
            obstructed.remove(edge);
    }
}
