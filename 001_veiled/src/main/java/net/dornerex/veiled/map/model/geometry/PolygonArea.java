/*
 * Play area shaped as a simple orthogonal polygon, with each vertex's y holding world Z. The
 * constructor copies and validates the vertices through MapPolygons, and translated re-runs that
 * validation. Point tests delegate to MapPolygons. Region and chunk tests rely on the axis-aligned
 * edges.
 */
package net.dornerex.veiled.map.model.geometry;

import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.model.position.PositionRegion;

/** Simple orthogonal polygon geometry without holes. */
public record PolygonArea(List<MapPoint> vertices) implements PlayArea {
    private static final int MAX_VERTICES = 64;

    public PolygonArea {
        // The copy is validated, so later changes to the caller's list cannot break the checks.
        vertices = List.copyOf(vertices);
        if (vertices.size() > MAX_VERTICES
                || vertices.stream().anyMatch(p -> !Double.isFinite(p.x()) || !Double.isFinite(p.y()))
                || !MapPolygons.valid(vertices) || !MapPolygons.orthogonal(vertices))
            throw new IllegalArgumentException(
                    "Expected a simple orthogonal polygon with at most " + MAX_VERTICES + " vertices");
    }

    @Override public Bounds2D bounds() {
        return new Bounds2D(
                vertices.stream().mapToDouble(MapPoint::x).min().orElseThrow(),
                vertices.stream().mapToDouble(MapPoint::y).min().orElseThrow(),
                vertices.stream().mapToDouble(MapPoint::x).max().orElseThrow(),
                vertices.stream().mapToDouble(MapPoint::y).max().orElseThrow());
    }

    @Override public boolean contains(double x, double z) {
        return MapPolygons.contains(vertices, new MapPoint(x, z));
    }

    @Override public boolean contains(PositionRegion region) {
        // The centre must be inside, and no edge may come closer than the radius. Touching is
        // allowed: a square from 0 to 10 accepts a region at (5,5) with radius 5.
        if (!contains(region.x(), region.z())) return false;
        for (int i = 0; i < vertices.size(); i++) {
            final var a = vertices.get(i);
            final var b = vertices.get((i + 1) % vertices.size());
            // Clamping to the edge's box gives the nearest point on the edge only because every
            // edge is horizontal or vertical.
            final var x = Math.clamp(region.x(), Math.min(a.x(), b.x()), Math.max(a.x(), b.x()));
            final var z = Math.clamp(region.z(), Math.min(a.y(), b.y()), Math.max(a.y(), b.y()));
            if (Math.hypot(region.x() - x, region.z() - z) < region.radius()) return false;
        }
        return true;
    }

    @Override public boolean intersectsChunk(int x, int z) {
        final var left = x * 16.0;
        final var top = z * 16.0;
        final var right = left + 16.0;
        final var bottom = top + 16.0;
        final var corners = List.of(
                new MapPoint(left, top),
                new MapPoint(right, top),
                new MapPoint(right, bottom),
                new MapPoint(left, bottom));
        // The chunk overlaps if a chunk corner lies inside the polygon, a vertex lies in the
        // chunk, or an edge crosses a chunk side; the third case catches thin shapes the first two
        // miss.
        if (corners.stream().anyMatch(p -> contains(p.x(), p.y()))) return true;
        if (vertices.stream().anyMatch(p -> p.x() >= left && p.x() <= right && p.y() >= top && p.y() <= bottom))
            return true;
        for (int i = 0; i < vertices.size(); i++)
            for (int j = 0; j < 4; j++)
                if (MapPolygons.intersects(vertices.get(i), vertices.get((i + 1) % vertices.size()), corners.get(j), corners.get((j + 1) % 4)))
                    return true;
        return false;
    }

    @Override public PlayArea translated(double dx, double dz) {
        return new PolygonArea(vertices.stream().map(p -> new MapPoint(p.x() + dx, p.y() + dz)).toList());
    }
}
