package net.dornerex.veiled.map.model.geometry;

import net.dornerex.veiled.map.model.position.PositionRegion;

/**
 * Immutable horizontal play-area geometry in a single world coordinate plane.
 */
public sealed interface PlayArea
    permits CircularPlayArea,
        RectangleArea,
        PolygonArea {
  /**
   * Returns whether a coordinate lies inside or on the geometry boundary.
   */
  boolean contains(double x, double z);

  /**
   * Returns whether an entire horizontal region lies inside the geometry.
   */
  boolean contains(PositionRegion region);

  /**
   * Returns the geometry's axis-aligned conservative bounds.
   */
  Bounds2D bounds();

  /**
   * Returns whether a Minecraft chunk intersects the geometry.
   */
  boolean intersectsChunk(int chunkX, int chunkZ);

  /**
   * Returns an equivalent geometry offset by the supplied world-coordinate components.
   */
  PlayArea translated(double dx, double dz);

  /**
   * Returns the X centre of the geometry's conservative bounds.
   */
  default double centerX() {
    // For a circle this is its true centre. For polygons it is the middle of the bounds, which may
    // lie outside the shape.
    final var b = bounds();
    return (b.minX() + b.maxX()) / 2.0;
  }

  /**
   * Returns the Z centre of the geometry's conservative bounds.
   */
  default double centerZ() {
    final var b = bounds();
    return (b.minZ() + b.maxZ()) / 2.0;
  }

  /**
   * Returns half of the geometry's largest conservative bounding dimension.
   */
  default double radius() {
    final var b = bounds();
    // Half the larger side, so a circle of this radius need not cover the corners. Example: 10×4
    // bounds give 5, and the corner lies about 5.39 away.
    return Math.max(b.maxX() - b.minX(), b.maxZ() - b.minZ()) / 2.0;
  }
}
