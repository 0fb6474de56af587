/*
 * Guidance envelope ordered by context sequence and target revision. An empty target is allowed,
 * and target() on the cursor then returns empty.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;
import java.util.Optional;

public record GuidanceUpdate(
    SpatialContextId contextId,
    long contextSequence,
    long targetRevision,
    Optional<GuidanceTarget> target) {
  public GuidanceUpdate {
    Objects.requireNonNull(contextId);
    target = Objects.requireNonNull(target);
    if (contextSequence < 0 || targetRevision < 0) {
      throw new IllegalArgumentException("Negative guidance revision");
    }
    // A present target must repeat the envelope's context id and revision. A target at revision 3
    // inside an envelope at revision 4 is therefore rejected.
    if (target.isPresent()
        && (!target.get().contextId().equals(contextId)
            || target.get().targetRevision() != targetRevision)) {
      throw new IllegalArgumentException("Guidance envelope mismatch");
    }
  }
}
