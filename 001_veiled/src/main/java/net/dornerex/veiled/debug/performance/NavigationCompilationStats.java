/*
 * Immutable tally of what one navigation compilation visited, produced and accepted or rejected,
 * down to collision cache entries.
 */
package net.dornerex.veiled.debug.performance;

public record NavigationCompilationStats (
        long sectionsVisited,
        long blocksVisited,
        long candidateColumns,
        long candidateLandings,
        long validNodes,
        long candidateEdges,
        long acceptedEdges,
        long rejectedEdges,
        long collisionCacheEntries
) {}
