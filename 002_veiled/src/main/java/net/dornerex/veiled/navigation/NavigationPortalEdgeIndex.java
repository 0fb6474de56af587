/*
 * Indexes the graph's edges by the portals they pass through. build walks every adjacency list
 * once, filling one list per portal plus a list of all edges. affected compares two access
 * snapshots and returns every edge that touches a portal whose blocked state differs between them,
 * or all edges when overall permission flips.
 */
package net.dornerex.veiled.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class NavigationPortalEdgeIndex {
    private final List<NavigationEdge>[] byPortal;
    private final List<NavigationEdge> allEdges;

    private NavigationPortalEdgeIndex(List<NavigationEdge>[] byPortal, List<NavigationEdge> allEdges) {
        this.byPortal = byPortal;
        this.allEdges = allEdges;
    }

    @SuppressWarnings("unchecked")
    public static NavigationPortalEdgeIndex build(NavigationGraph graph) {
        // There is one slot per portal, so every portal id on an edge must lie in [0, portal
        // count); a portal that no edge uses keeps a null slot.
        List<NavigationEdge>[] mutable = new List[graph.portals().size()];
        ArrayList<NavigationEdge> allEdges = new ArrayList<>();
        for (List<NavigationEdge> outgoing : graph.adjacency()) {
            for (NavigationEdge edge : outgoing) {
                allEdges.add(edge);
                for (int portal : edge.portals()) {
                    if (mutable[portal] == null) {
                        mutable[portal] = new ArrayList<>();
                    }
                    mutable[portal].add(edge);
                }
            }
        }
        // Each per-portal list is frozen into an immutable copy once collection is done.
        for (int i = 0; i < mutable.length; i++) {
            if (mutable[i] != null) {
                mutable[i] = List.copyOf(mutable[i]);
            }
        }
        return new NavigationPortalEdgeIndex(mutable, List.copyOf(allEdges));
    }

    public List<NavigationEdge> affected(NavigationAccessSnapshot before, NavigationAccessSnapshot after) {
        // A change in overall permission can affect every edge, so the full edge list is returned.
        if (before.permitted() != after.permitted()) {
            return allEdges;
        }
        // Builds the symmetric difference, the portals blocked in exactly one snapshot; for
        // example, before {1,2} and after {2,3} give changed {1,3}.
        HashSet<Integer> changed = new HashSet<>(before.blockedPortals());
        changed.addAll(after.blockedPortals());
        HashSet<Integer> retained = new HashSet<>(before.blockedPortals());
        retained.retainAll(after.blockedPortals());
        changed.removeAll(retained);
        // An identity set, so an edge listed under two changed portals is returned once, with
        // edges compared by reference rather than by equals.
        Set<NavigationEdge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int portal : changed) {
            // Ids outside the index, and portals that no edge uses, are skipped.
            if (portal >= 0 && portal < byPortal.length && byPortal[portal] != null) {
                edges.addAll(byPortal[portal]);
            }
        }
        return List.copyOf(edges);
    }
}
