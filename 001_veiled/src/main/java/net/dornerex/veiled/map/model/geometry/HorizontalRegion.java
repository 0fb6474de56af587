/*
 * Circle in the X–Z plane with point and circle containment tests; boundary contact counts as
 * inside.
 */
package net.dornerex.veiled.map.model.geometry;

/** Circular two-dimensional area in Minecraft's map coordinate plane. */
public record HorizontalRegion(double x, double z, double radius) {
    public HorizontalRegion {
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(radius) || radius <= 0)
            throw new IllegalArgumentException("Horizontal region must have finite coordinates and a positive radius");
    }

    public boolean contains(double pointX, double pointZ) {
        double dx = pointX - x, dz = pointZ - z;
        return dx * dx + dz * dz <= radius * radius;
    }

    public boolean contains(HorizontalRegion region) {
        // Centre distance plus the inner radius must not exceed this radius; for example, radius
        // 10 contains a circle at (6,0) with radius 4.
        return Math.hypot(region.x - x, region.z - z) + region.radius <= radius;
    }
}
