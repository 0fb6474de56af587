/*
 * Stages of a package job; PackageArchive reports three of them as extraction progresses.
 */
package net.dornerex.veiled.hosting.catalogue.archive;

public enum PackageWorkPhase {
    IDLE,
    QUEUED,
    AUTHENTICATING,
    DOWNLOADING,
    VERIFYING_ARCHIVE,
    EXTRACTING,
    VALIDATING_CONTENT,
    PROMOTING_CACHE,
    READY_TO_COMMIT,
    COMMITTING,
    COMPLETED,
    CANCELLED,
    FAILED
}
