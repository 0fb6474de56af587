package net.dornerex.veiled.map.model.geometry;

import net.dornerex.veiled.map.model.position.PositionRegion;

/** Axis-aligned rectangular play-area geometry. */
public record RectangleArea(double minX, double minZ, double maxX, double maxZ) implements PlayArea {
    public RectangleArea {
        // Built only to reuse the Bounds2D checks, so non-finite or zero-size rectangles throw.
        new Bounds2D(minX, minZ, maxX, maxZ);
    }

    /** Returns this geometry's axis-aligned rectangle bounds. */
    @Override public Bounds2D bounds() {
        return new Bounds2D(minX, minZ, maxX, maxZ);
    }

    /** Returns whether a coordinate lies inside or on the rectangle boundary. */
    @Override public boolean contains(double x, double z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /** Returns whether an entire horizontal region lies inside this rectangle. */
    @Override public boolean contains(PositionRegion region) {
        // The region's square of half-side radius must fit; touching an edge is allowed.
        return region.x() - region.radius() >= minX && region.x() + region.radius() <= maxX
                && region.z() - region.radius() >= minZ && region.z() + region.radius() <= maxZ;
    }

    /** Returns whether a Minecraft chunk intersects this rectangle. */
    @Override public boolean intersectsChunk(int x, int z) {
        // Closed intervals mean an edge lying on a chunk border counts for both neighbours.
        // Example: maxX 16 intersects chunks 0 and 1.
        return x * 16.0 <= maxX && (x + 1) * 16.0 >= minX && z * 16.0 <= maxZ && (z + 1) * 16.0 >= minZ;
    }

    /** Returns a rectangle offset by the supplied world-coordinate components. */
    @Override public PlayArea translated(double dx, double dz) {
        return new RectangleArea(minX + dx, minZ + dz, maxX + dx, maxZ + dz);
    }
}
