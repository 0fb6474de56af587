/*
 * Returns an edge's stored cost, or infinity when the current access snapshot disallows it or it
 * is marked obstructed.
 */
package net.dornerex.veiled.navigation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Edge costs filtered by access rules and a mutable set of obstructed edges. */
public final class NavigationEdgeCosts {
    private NavigationAccessSnapshot access;
    /**
     * The set is identity-based, so only the same edge instance matches, not an equal record.
     */
    private final Set<NavigationEdge> obstructed = Collections.newSetFromMap(new IdentityHashMap<>());

    public NavigationEdgeCosts(NavigationAccessSnapshot access) { this.access = access; }

    public double cost(NavigationEdge edge) {
        return access.allows(edge) && !obstructed.contains(edge) ? edge.cost() : Double.POSITIVE_INFINITY;
    }

    /**
     * Swapping the access snapshot keeps every existing obstruction.
     */
    public void access(NavigationAccessSnapshot next) { access = next; }

    public void obstruction(NavigationEdge edge, boolean blocked) {
        if (blocked) obstructed.add(edge);
        else obstructed.remove(edge);
    }
}
