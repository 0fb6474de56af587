/*
 * Non-null UUID wrapper identifying a spatial context; create draws a random one.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;
import java.util.UUID;

public record SpatialContextId(UUID value) {
  public SpatialContextId {
    Objects.requireNonNull(value);
  }

  public static SpatialContextId create() {
    return new SpatialContextId(UUID.randomUUID());
  }
}
