/*
 * Immutable snapshot of world host counters: lease totals by kind, backend diagnostics, acoustic
 * job and cache counts, lobby leases, artifact memory residency and pending artifact loads. The
 * shorter constructors chain downward and fill the missing trailing values with zeros. The
 * six-argument form calls the eight-argument form, which calls the nine-argument form, which calls
 * the canonical constructor. The total lease count is stored as given and is not computed from the
 * per-kind counts.
 */
package net.dornerex.veiled.infrastructure.world;

import net.dornerex.veiled.infrastructure.world.preparation.ArtifactResidency;
import net.dornerex.veiled.infrastructure.world.runtime.DynamicWorldDiagnostics;

public record WorldHostDiagnostics(
        int leases,
        int matchLeases,
        int editorLeases,
        int previewLeases,
        int preparationLeases,
        DynamicWorldDiagnostics backend,
        int acousticJobs,
        int acousticCache,
        int lobbyLeases,
        ArtifactResidency.Status artifactMemory,
        int pendingArtifactLoads
) {
    /**
     * Fills artifactMemory with an all-zero Status(0L, 0L, 0L, 0) and sets pendingArtifactLoads to
     * 0.
     */
    public WorldHostDiagnostics(
            int leases,
            int matchLeases,
            int editorLeases,
            int previewLeases,
            int preparationLeases,
            DynamicWorldDiagnostics backend,
            int acousticJobs,
            int acousticCache,
            int lobbyLeases
    ) {
        this(
                leases, matchLeases, editorLeases, previewLeases,
                preparationLeases, backend, acousticJobs,
                acousticCache, lobbyLeases,
                new ArtifactResidency.Status(0L, 0L, 0L, 0),
                0
        );
    }

    public WorldHostDiagnostics(
            int leases,
            int matchLeases,
            int editorLeases,
            int previewLeases,
            int preparationLeases,
            DynamicWorldDiagnostics backend,
            int acousticJobs,
            int acousticCache
    ) {
        // Sets lobbyLeases to 0 and passes everything on to the nine-argument constructor.
        this(leases, matchLeases, editorLeases, previewLeases, preparationLeases, backend, acousticJobs, acousticCache, 0);
    }

    public WorldHostDiagnostics(
            int leases,
            int matchLeases,
            int editorLeases,
            int previewLeases,
            int preparationLeases,
            DynamicWorldDiagnostics backend
    ) {
        // Example: (5, 2, 1, 1, 1, b) becomes (5, 2, 1, 1, 1, b, 0, 0, 0, Status(0, 0, 0, 0), 0)
        // after the three chained calls.
        this(leases, matchLeases, editorLeases, previewLeases, preparationLeases, backend, 0, 0);
    }
}
