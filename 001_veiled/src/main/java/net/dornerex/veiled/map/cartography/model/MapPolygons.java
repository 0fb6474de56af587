/*
 * Static geometry over closed vertex lists, where each vertex joins the next and the last wraps
 * back to the first. Containment uses even-odd ray casting, and points on the boundary count as
 * inside. interiorPoint tries the centroid first and falls back to horizontal scanlines when the
 * centroid falls outside a concave shape. valid and intersects share the cross-product side test,
 * and hit picks one hotspot among overlapping ones.
 */
package net.dornerex.veiled.map.cartography.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class MapPolygons {
    private MapPolygons() {}

    /**
     * Shoelace sums: area holds twice the signed area, so dividing by 3 * area gives the usual 6A
     * denominator, and winding direction cancels out. For the unit square (0,0),(1,0),(1,1),(0,1),
     * area is 2 and both sums are 3, giving (0.5, 0.5). An empty or zero-area polygon yields NaN
     * or infinite coordinates.
     */
    public static MapPoint centroid(List<MapPoint> polygon) {
        double area = 0, x = 0, y = 0;
        for (int i = 0; i < polygon.size(); i++) {
            final var a = polygon.get(i);
            final var b = polygon.get((i + 1) % polygon.size());
            final var cross = a.x() * b.y() - b.x() * a.y();
            area += cross;
            x += (a.x() + b.x()) * cross;
            y += (a.y() + b.y()) * cross;
        }
        return new MapPoint(x / (3 * area), y / (3 * area));
    }

    public static MapPoint interiorPoint(List<MapPoint> polygon) {
        final var center = centroid(polygon);
        if (contains(polygon, center)) return center;
        // Scanlines sit halfway between consecutive distinct vertex heights, so none passes
        // through a vertex, and each crossing is a clean edge intersection.
        final var heights = polygon.stream().map(MapPoint::y).distinct().sorted().toList();
        for (int row = 1; row < heights.size(); row++) {
            final var y = heights.get(row - 1) + (heights.get(row) - heights.get(row - 1)) / 2;
            final var crossings = new ArrayList<Double>();
            for (int i = 0; i < polygon.size(); i++) {
                final var a = polygon.get(i);
                final var b = polygon.get((i + 1) % polygon.size());
                // The strict straddle test never matches horizontal edges, so the interpolation
                // below never divides by zero.
                if (a.y() > y != b.y() > y)
                    crossings.add(a.x() + (y - a.y()) * (b.x() - a.x()) / (b.y() - a.y()));
            }
            crossings.sort(Double::compare);
            // Sorted crossings pair up as enter and exit, and the midpoint of each pair is checked
            // as a candidate.
            for (int i = 1; i < crossings.size(); i += 2) {
                final var point =
                        new MapPoint(crossings.get(i - 1) + (crossings.get(i) - crossings.get(i - 1)) / 2, y);
                if (contains(polygon, point)) return point;
            }
        }
        // Reached when there are fewer than two distinct heights or when no scanline midpoint lies
        // inside.
        throw new IllegalArgumentException("Polygon has no interior");
    }

    /** Returns whether every edge is horizontal or vertical. */
    public static boolean orthogonal(List<MapPoint> polygon) {
        for (int i = 0; i < polygon.size(); i++) {
            final var a = polygon.get(i);
            final var b = polygon.get((i + 1) % polygon.size());
            if (a.x() != b.x() && a.y() != b.y()) return false;
        }
        return true;
    }

    public static boolean contains(List<MapPoint> polygon, MapPoint point) {
        var inside = false;
        // j trails i by one, so the first pass tests the closing edge from the last vertex to the
        // first.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            final var a = polygon.get(j);
            final var b = polygon.get(i);
            // Checking the boundary first makes points on an edge count as inside, which the ray
            // test alone would not guarantee.
            if (onSegment(a, b, point)) return true;
            if (a.y() > point.y() != b.y() > point.y() && point.x() < (b.x() - a.x()) * (point.y() - a.y()) / (b.y() - a.y()) + a.x())
                inside = !inside;
        }
        return inside;
    }

    /** Higher priority wins; id breaks ties deterministically. */
    public static MapHotspot hit(List<MapHotspot> hotspots, MapPoint point) {
        // The reversed comparator makes min pick the highest priority; for example, priorities 5
        // and 2 both containing the point give 5. Equal priorities fall back to the smaller id,
        // and null means no polygon contains the point.
        return hotspots.stream()
                .filter(hotspot -> contains(hotspot.polygon(), point))
                .min(Comparator.comparingInt(MapHotspot::priority).reversed().thenComparing(MapHotspot::id))
                .orElse(null);
    }

    /**
     * A polygon is accepted only with at least three distinct vertices, no touching non-adjacent
     * edges, and non-negligible area.
     */
    public static boolean valid(List<MapPoint> polygon) {
        if (polygon.size() < 3 || polygon.stream().distinct().count() != polygon.size()) return false;
        double area = 0;
        for (int i = 0; i < polygon.size(); i++) {
            final var a = polygon.get(i);
            final var b = polygon.get((i + 1) % polygon.size());
            area += a.x() * b.y() - a.y() * b.x();
            for (int j = i + 1; j < polygon.size(); j++) {
                // Adjacent edges always share a vertex, so they are skipped, including the
                // wrap-around pair of the first and last edge.
                if (j == i + 1 || i == 0 && j == polygon.size() - 1) continue;
                final var c = polygon.get(j);
                final var d = polygon.get((j + 1) % polygon.size());
                if (intersects(a, b, c, d)) return false;
            }
        }
        // area is twice the signed area, and either winding passes.
        return Math.abs(area) > 1.0e-8;
    }

    /**
     * The sign tells which side of line ab the point p lies on, and zero means collinear.
     */
    private static double cross(MapPoint a, MapPoint b, MapPoint p) {
        return (b.x() - a.x()) * (p.y() - a.y()) - (b.y() - a.y()) * (p.x() - a.x());
    }

    private static boolean onSegment(MapPoint a, MapPoint b, MapPoint p) {
        return Math.abs(cross(a, b, p)) < 1.0e-8
                && p.x() >= Math.min(a.x(), b.x()) && p.x() <= Math.max(a.x(), b.x())
                && p.y() >= Math.min(a.y(), b.y()) && p.y() <= Math.max(a.y(), b.y());
    }

    /**
     * Touching counts as intersecting; otherwise each segment's endpoints must lie on opposite
     * sides of the other.
     */
    public static boolean intersects(MapPoint a, MapPoint b, MapPoint c, MapPoint d) {
        return onSegment(a, b, c) || onSegment(a, b, d) || onSegment(c, d, a) || onSegment(c, d, b)
                || Math.signum(cross(a, b, c)) != Math.signum(cross(a, b, d))
                && Math.signum(cross(c, d, a)) != Math.signum(cross(c, d, b));
    }
}
