/*
 * Bundles a field key with the grid and traversal that the scheduler's worker searches over.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;

public record AcousticFieldRequest(
    AcousticFieldKey key,
    AcousticGrid grid,
    IndexedAcousticTraversal traversal
) {
}
