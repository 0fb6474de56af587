package net.dornerex.veiled.navigation;

/** Counts of work done while compiling one graph revision. */
public record NavigationCompilationStats(
    long sectionsVisited, long blocksVisited, long candidateColumns, long candidateLandings,
    long validNodes, long candidateEdges, long acceptedEdges, long rejectedEdges,
    long collisionCacheEntries) {}
