/*
 * Maps each portal index of a graph to the edges that list it, so a change in portal access only
 * needs the affected edges reconsidered. build walks every adjacency list once and records each
 * edge and each of its portal ids. affected compares two NavigationAccessSnapshot values. It
 * returns the edges whose portals changed blocked state, or every edge when the permitted flag
 * differs.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;

public final class NavigationPortalEdgeIndex {
    /**
     * Slot i holds the edges that reference portal i, or null when none do.
     */
    private final List<NavigationEdge>[] byPortal;
    private final List<NavigationEdge> allEdges;
    /**
     * Total edge-to-portal entries. An edge that lists the same portal twice counts twice and
     * appears twice in that slot.
     */
    private final long portalReferences;

    private NavigationPortalEdgeIndex(List<NavigationEdge>[] byPortal, List<NavigationEdge> allEdges,
            long portalReferences) {
        this.byPortal = byPortal;
        this.allEdges = allEdges;
        this.portalReferences = portalReferences;
    }

    @SuppressWarnings("unchecked")
    public static NavigationPortalEdgeIndex build(NavigationGraph graph) {
        List<NavigationEdge>[] mutable = new List[graph.portals().size()];
        List<NavigationEdge> allEdges = new ArrayList<>();
        long references = 0L;
        for (int from = 0; from < graph.adjacency().size(); from++) {
            NavigationGraphValidator.checkInterrupted(from);
            for (NavigationEdge edge : graph.adjacency().get(from)) {
                allEdges.add(edge);
                for (int portal : edge.portals()) {
                    if (mutable[portal] == null) {
                        mutable[portal] = new ArrayList<>();
                    }
                    mutable[portal].add(edge);
                    references++;
                }
            }
        }
        for (int index = 0; index < mutable.length; index++) {
            NavigationGraphValidator.checkInterrupted(index);
            if (mutable[index] != null) {
                mutable[index] = List.copyOf(mutable[index]);
            }
        }
        return new NavigationPortalEdgeIndex(mutable, List.copyOf(allEdges), references);
    }

    long portalReferences() {
        return portalReferences;
    }

    int edgeCount() {
        return allEdges.size();
    }

    public List<NavigationEdge> affected(NavigationAccessSnapshot before,
            NavigationAccessSnapshot after) {
        if (before.permitted() != after.permitted()) {
            return allEdges;
        }
        // Symmetric difference of the two blocked sets: before {1, 2} and after {2, 3} give {1,
        // 3}.
        HashSet<Integer> changed = new HashSet<>(before.blockedPortals());
        changed.addAll(after.blockedPortals());
        HashSet<Integer> retained = new HashSet<>(before.blockedPortals());
        retained.retainAll(after.blockedPortals());
        changed.removeAll(retained);
        // The identity set removes duplicates of an edge reached through several changed portals.
        // It does not merge distinct edges that are equal as records.
        Set<NavigationEdge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int portal : changed) {
            // Portal ids outside the graph's portal range are ignored.
            if (portal >= 0 && portal < byPortal.length && byPortal[portal] != null) {
                edges.addAll(byPortal[portal]);
            }
        }
        return List.copyOf(edges);
    }
}
