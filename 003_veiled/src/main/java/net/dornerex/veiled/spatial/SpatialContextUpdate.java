/*
 * Context cursor input: a non-negative sequence plus an optional view. An empty view leaves the
 * cursor with no context.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;
import java.util.Optional;

public record SpatialContextUpdate(long contextSequence, Optional<SpatialContextView> context) {
  public SpatialContextUpdate {
    if (contextSequence < 0) {
      throw new IllegalArgumentException("Negative context sequence");
    }
    context = Objects.requireNonNull(context);
  }
}
