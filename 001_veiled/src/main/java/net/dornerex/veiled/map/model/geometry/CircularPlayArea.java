package net.dornerex.veiled.map.model.geometry;

import net.dornerex.veiled.map.model.position.PositionRegion;

/** Circular play-area geometry. */
public record CircularPlayArea(double centerX, double centerZ, double radius) implements PlayArea {
    public CircularPlayArea {
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ) || !Double.isFinite(radius))
            throw new IllegalArgumentException("Play area values must be finite");
        if (radius <= 0.0) throw new IllegalArgumentException("Play area radius must be positive");
    }

    /** Returns whether a coordinate lies inside or on the circle boundary. */
    @Override
    public boolean contains(double x, double z) {
        final var dx = x - centerX;
        final var dz = z - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Returns whether an entire horizontal region lies inside this circular area. */
    @Override
    public boolean contains(PositionRegion region) {
        // The region fits when centre distance plus its radius stays within this radius. Example:
        // radius 10 holds a region of radius 4 at distance 6 exactly.
        return contains(region.x(), region.z())
                && Math.hypot(region.x() - centerX, region.z() - centerZ) + region.radius() <= radius;
    }

    /** Returns whether a Minecraft chunk intersects this circle. */
    @Override
    public boolean intersectsChunk(int chunkX, int chunkZ) {
        // Chunks are 16 blocks wide. Multiplying by 16.0 promotes to double, so large indices
        // cannot overflow int.
        final var minX = chunkX * 16.0;
        final var minZ = chunkZ * 16.0;
        // Clamping the centre into the chunk square gives the chunk's point nearest the centre.
        // Example: centre (0,0), radius 16, chunk (1,0) clamps to (16,0) at distance 16, which
        // counts as intersecting.
        final var clampedX = Math.clamp(centerX, minX, minX + 16.0);
        final var clampedZ = Math.clamp(centerZ, minZ, minZ + 16.0);
        final var dx = clampedX - centerX;
        final var dz = clampedZ - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Returns the geometry's conservative bounding rectangle. */
    @Override
    public Bounds2D bounds() {
        // These bounds are exact: the circle touches all four sides.
        return new Bounds2D(centerX - radius, centerZ - radius, centerX + radius, centerZ + radius);
    }

    /** Returns a circle offset by the supplied world-coordinate components. */
    @Override
    public PlayArea translated(double dx, double dz) {
        return new CircularPlayArea(centerX + dx, centerZ + dz, radius);
    }
}
