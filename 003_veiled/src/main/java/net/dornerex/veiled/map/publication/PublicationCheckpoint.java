/*
 * Named checkpoints of a map publication, declared from preparing a transaction to removing it.
 */
package net.dornerex.veiled.map.publication;

public enum PublicationCheckpoint {
    TRANSACTION_PREPARED,
    TEMPLATE_PUBLISHED,
    ACOUSTICS_PUBLISHED,
    NAVIGATION_PUBLISHED,
    MAP_METADATA_COMMITTED,
    TRANSACTION_REMOVED
}
