/*
 * Immutable boundary snapshot stamped with its context id, context sequence and boundary revision.
 * Construction rejects a null id, a null snapshot and negative counters.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;

import net.dornerex.veiled.position.boundary.BoundarySnapshot;

public record BoundaryUpdate(
    SpatialContextId contextId,
    long contextSequence,
    long boundaryRevision,
    BoundarySnapshot snapshot) {
  public BoundaryUpdate {
    Objects.requireNonNull(contextId);
    Objects.requireNonNull(snapshot);
    if (contextSequence < 0 || boundaryRevision < 0) {
      throw new IllegalArgumentException("Negative boundary ordering");
    }
  }
}
