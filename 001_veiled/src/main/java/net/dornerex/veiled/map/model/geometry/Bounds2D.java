/*
 * Rejects non-finite values and empty or inverted extents, so every instance has strictly positive
 * width and depth.
 */
package net.dornerex.veiled.map.model.geometry;

/** Immutable two-dimensional axis-aligned bounding rectangle. */
public record Bounds2D(double minX, double minZ, double maxX, double maxZ) {
    public Bounds2D {
        if (!Double.isFinite(minX) || !Double.isFinite(minZ) || !Double.isFinite(maxX) || !Double.isFinite(maxZ)
                || minX >= maxX || minZ >= maxZ)
            throw new IllegalArgumentException("Invalid horizontal bounds");
    }
}
