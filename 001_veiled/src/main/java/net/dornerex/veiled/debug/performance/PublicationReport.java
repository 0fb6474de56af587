/*
 * Immutable record of the timings and section counts for publishing one map revision. Each copy
 * method returns a new report with one phase filled in and every other component unchanged.
 */
package net.dornerex.veiled.debug.performance;

/** Performance-only boundary phases for one accepted or rejected revision. */
public record PublicationReport(
        String mapId,
        long revision,
        long captureWallNanos,
        long workerQueueNanos,
        long acousticCompilationNanos,
        long navigationCompilationNanos,
        long capturedSections,
        long reusedSections,
        NavigationCompilationStats navigation,
        long navigationArtifactBytes,
        String optionalNavigationFailure,
        long publicationWallNanos,
        boolean committed
) {
    /**
     * Returns a copy whose navigationArtifactBytes is replaced. The committed flag and publication
     * time carry over unchanged.
     */
    public PublicationReport withArtifactBytes(long bytes) {
        return new PublicationReport(mapId, revision, captureWallNanos,
                workerQueueNanos, acousticCompilationNanos,
                navigationCompilationNanos, capturedSections, reusedSections,
                navigation, bytes, optionalNavigationFailure,
                publicationWallNanos, committed);
    }
    /**
     * Returns a copy marked committed, with publicationWallNanos set to the given value. Neither
     * copy method can clear the committed flag once it is true.
     */
    public PublicationReport committed(long nanos) {
        return new PublicationReport(mapId, revision, captureWallNanos,
                workerQueueNanos, acousticCompilationNanos,
                navigationCompilationNanos, capturedSections, reusedSections,
                navigation, navigationArtifactBytes, optionalNavigationFailure,
                nanos, true);
    }
}
