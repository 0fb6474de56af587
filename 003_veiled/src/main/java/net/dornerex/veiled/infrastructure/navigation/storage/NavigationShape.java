/*
 * Measures a navigation graph by walking its adjacency lists once, then reduces the counts to
 * weighted unit and byte totals that serve as resource estimates. The factory fills every count
 * except inflatedBytes, which it sets to zero, and each estimate method is a linear sum of the
 * fields.
 */
package net.dornerex.veiled.infrastructure.navigation.storage;

import java.util.List;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;

/**
 * Shape-derived navigation resource estimates.
 */
public record NavigationShape(
        long nodes,
        long edges,
        long passagePoints,
        long portalReferences,
        long graphPortals,
        long adjacencyRows,
        long nonEmptyAdjacencyRows,
        long nonEmptyPortalLists,
        long inflatedBytes
) {

    public static NavigationShape of(NavigationGraph graph) {
        long edges = 0L;
        long points = 0L;
        long references = 0L;
        long rows = 0L;
        long lists = 0L;
        // Counts edges, passage points and portal references, plus the rows and portal lists that
        // are non-empty; for one row holding two edges with 3 and 2 passage points and portal
        // lists of size 1 and 0, edges is 2, points 5, references 1, rows 1 and lists 1.
        for (List<NavigationEdge> row : graph.adjacency()) {
            if (!row.isEmpty()) {
                rows += 1L;
            }
            edges += row.size();
            for (NavigationEdge edge : row) {
                points += edge.passage().size();
                references += edge.portals().size();
                if (!edge.portals().isEmpty()) {
                    lists += 1L;
                }
            }
        }
        return new NavigationShape(
                graph.nodes().size(),
                edges,
                points,
                references,
                graph.portals().size(),
                graph.adjacency().size(),
                rows,
                lists,
                0L
        );
    }

    /**
     * Index-independent graph units, counting the adjacency rows and every inner list family.
     */
    long graphUnits() {
        // Edges weigh twice; every other family weighs once.
        return nodes
                + edges * 2L
                + passagePoints
                + portalReferences
                + graphPortals
                + adjacencyRows
                + nonEmptyAdjacencyRows
                + nonEmptyPortalLists;
    }

    /**
     * Index units for one graph.
     */
    long indexUnits() {
        return nodes * 3L + 1L + edges * 2L + portalReferences + graphPortals;
    }

    /**
     * Graph units plus, when prepared, the index and per-node and per-portal builder state.
     */
    long builderUnits(boolean prepared) {
        // An unprepared builder costs only the graph units.
        return graphUnits() + (prepared ? indexUnits() + nodes * 3L + graphPortals : 0L);
    }

    /**
     * Worst-case destination search state units, including two bit masks over the nodes.
     */
    public long destinationUnits() {
        // (nodes + 63) / 64 is the number of 64-bit words per mask, rounded up; 100 nodes give 2
        // words, so the two masks add 4.
        return nodes * 3L + edges + 2L + 2L * ((nodes + 63L) / 64L);
    }

    public long estimatedGraphBytes() {
        // A fixed base plus a per-item weight for each counted family; inflatedBytes takes no
        // part.
        return 128L
                + nodes * 68L
                + graphPortals * 28L
                + adjacencyRows * 4L
                + nonEmptyAdjacencyRows * 40L
                + edges * 84L
                + passagePoints * 44L
                + nonEmptyPortalLists * 40L
                + portalReferences * 20L;
    }
}
