/*
 * Immutable summary of one map publication: nanosecond timings per step, captured and reused
 * section counts, navigation stats, artifact size and any navigation failure text. The two copy
 * methods fill in later results without changing the original.
 */
package net.dornerex.veiled.debug.performance;

import net.dornerex.veiled.navigation.NavigationCompilationStats;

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
     * Copies every component unchanged except navigationArtifactBytes.
     */
    public PublicationReport withArtifactBytes(long bytes) {
        return new PublicationReport(mapId, revision, captureWallNanos, workerQueueNanos,
                acousticCompilationNanos, navigationCompilationNanos, capturedSections, reusedSections,
                navigation, bytes, optionalNavigationFailure, publicationWallNanos, committed);
    }

    /**
     * Sets publicationWallNanos and forces committed to true; no method here sets it back to
     * false.
     */
    public PublicationReport committed(long nanos) {
        return new PublicationReport(mapId, revision, captureWallNanos, workerQueueNanos,
                acousticCompilationNanos, navigationCompilationNanos, capturedSections, reusedSections,
                navigation, navigationArtifactBytes, optionalNavigationFailure, nanos, true);
    }
}
