/*
 * Guidance destination tagged with its context id, a non-blank target id and a non-negative
 * revision. A GuidanceUpdate carrying it must share the same context id and revision.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;

import net.dornerex.veiled.map.model.position.PositionTarget;

public record GuidanceTarget(
    SpatialContextId contextId,
    String targetId,
    long targetRevision,
    PositionTarget destination) {
  public GuidanceTarget {
    Objects.requireNonNull(contextId);
    Objects.requireNonNull(targetId);
    Objects.requireNonNull(destination);
    if (targetId.isBlank() || targetRevision < 0) {
      throw new IllegalArgumentException("Invalid guidance target");
    }
  }
}
