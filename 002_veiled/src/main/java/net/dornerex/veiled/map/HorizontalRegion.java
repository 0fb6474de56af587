/*
 * A validated circle on the X/Z plane, with inclusive point tests and a test for whether another
 * circle lies entirely inside it.
 */
package net.dornerex.veiled.map;

/** Horizontal circular region. */
public record HorizontalRegion(double x, double z, double radius) {
    public HorizontalRegion {
        if (!Double.isFinite(x)
                || !Double.isFinite(z)
                || !Double.isFinite(radius)
                || radius <= 0.0D) {
            throw new IllegalArgumentException("Horizontal region must have "
                    + "finite coordinates and a positive radius");
        }
    }

    public boolean contains(double pointX, double pointZ) {
        double dx = pointX - x;
        double dz = pointZ - z;
        return dx * dx + dz * dz <= radius * radius;
    }

    public boolean contains(HorizontalRegion other) {
        double distance = Math.hypot(other.x - x, other.z - z);
        // Touching from inside counts: a radius-3 circle whose center is 2 blocks from this center
        // fits inside radius 5.
        return distance + other.radius <= radius;
    }
}
