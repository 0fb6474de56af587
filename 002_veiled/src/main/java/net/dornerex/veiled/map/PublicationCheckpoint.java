/*
 * Publication stages, listed in the order they are declared.
 */
package net.dornerex.veiled.map;

public enum PublicationCheckpoint {
    TRANSACTION_PREPARED,
    TEMPLATE_PUBLISHED,
    ACOUSTICS_PUBLISHED,
    NAVIGATION_PUBLISHED,
    MAP_METADATA_COMMITTED,
    TRANSACTION_REMOVED
}
