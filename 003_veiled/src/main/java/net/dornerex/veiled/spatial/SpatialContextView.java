/*
 * Describes one spatial context. Construction needs a non-blank dimension, a map id that passes
 * MapIds.require, and 0 <= artifactRevision <= metadataRevision, so artifact 3 with metadata 2
 * throws.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;

import net.dornerex.veiled.map.model.MapIds;

public record SpatialContextView(
    SpatialContextId id,
    SpatialContextKind kind,
    String dimension,
    String mapId,
    long metadataRevision,
    long artifactRevision) {
  public SpatialContextView {
    Objects.requireNonNull(id);
    Objects.requireNonNull(kind);
    Objects.requireNonNull(dimension);
    MapIds.require(mapId);
    if (dimension.isBlank()
        || metadataRevision < 0
        || artifactRevision < 0
        || artifactRevision > metadataRevision) {
      throw new IllegalArgumentException("Invalid spatial context");
    }
  }
}
