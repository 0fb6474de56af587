/*
 * Holds a circular play area on the X/Z plane, checked to be finite with a positive radius, and
 * tests points, circular regions and chunks against it.
 */
package net.dornerex.veiled.map;

/** Horizontal circular play area. */
public record CircularPlayArea(double centerX, double centerZ, double radius) {
    public CircularPlayArea {
        if (!Double.isFinite(centerX)
                || !Double.isFinite(centerZ)
                || !Double.isFinite(radius)) {
            throw new IllegalArgumentException("Play area values must be finite");
        }
        if (radius <= 0.0D) {
            throw new IllegalArgumentException("Play area radius must be positive");
        }
    }

    public boolean contains(double x, double z) {
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * True only when the whole region fits: with center (0,0) and radius 10, a region at (6,0)
     * with radius 4 passes because 6+4=10, but one with radius 5 fails.
     */
    public boolean contains(PositionRegion region) {
        return contains(region.x(), region.z())
                && Math.hypot(region.x() - centerX, region.z() - centerZ) + region.radius()
                <= radius;
    }

    public boolean intersectsChunk(int chunkX, int chunkZ) {
        double minX = chunkX * 16.0D;
        double minZ = chunkZ * 16.0D;
        // Clamping the center into the chunk's 16-block square finds the point of the chunk
        // nearest the center.
        double closestX = Math.clamp(centerX, minX, minX + 16.0D);
        double closestZ = Math.clamp(centerZ, minZ, minZ + 16.0D);
        double dx = closestX - centerX;
        double dz = closestZ - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }
}
