/*
 * Bundles a field key with the grid and traversal that a worker search reads.
 */
package net.dornerex.veiled.acoustic;

public record AcousticFieldRequest(
        AcousticFieldKey key,
        AcousticGrid grid,
        IndexedAcousticTraversal traversal
) {
}
