/*
 * Snapshot of world-host counts: lease totals, overall and per purpose, the backend's
 * dynamic-world figures, and acoustic job and cache sizes. The six-argument constructor sets both
 * acoustic counts to zero.
 */
package net.dornerex.veiled.world;

public record WorldHostDiagnostics(
        int leases,
        int matchLeases,
        int editorLeases,
        int previewLeases,
        int preparationLeases,
        DynamicWorldDiagnostics backend,
        int acousticJobs,
        int acousticCache
) {
    public WorldHostDiagnostics(
            int leases,
            int matchLeases,
            int editorLeases,
            int previewLeases,
            int preparationLeases,
            DynamicWorldDiagnostics backend
    ) {
        this(
                leases, matchLeases, editorLeases, previewLeases,
                preparationLeases, backend, 0, 0
        );
    }
}
