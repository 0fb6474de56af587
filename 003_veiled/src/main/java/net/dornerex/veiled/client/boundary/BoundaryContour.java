/*
 * Turns a compiled movement plan into flat wall segments for drawing the movement boundary. Each
 * volume's contour is shifted by its origin into a world x/z loop. Each loop edge is then clipped
 * against every other loop, and the surviving pieces become Walls. Their horizontal texture
 * coordinate is measured along the loop's perimeter so the texture repeats a whole number of times
 * around it. The vertical range is the overlap of all solid-band vertical policies and stays
 * unbounded when there are none.
 */
package net.dornerex.veiled.client.boundary;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.dornerex.veiled.position.boundary.BoundaryVector;
import net.dornerex.veiled.position.boundary.CompiledBoundaryVolume;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.position.boundary.VerticalPolicy;

/**
 * MapPoint's y component carries world z throughout this record.
 */
record BoundaryContour(List<BoundaryContour.Wall> walls, double minY, double maxY) {
    private static final double EPSILON = 1.0e-6;

    BoundaryContour {
        walls = List.copyOf(walls);
    }

    static BoundaryContour of(
            CompiledMovementPlan plan,
            double worldUnitsPerRepeat
    ) {
        // The NaN check is needed because a NaN scale fails the <= comparison alone, and it would
        // make every texture coordinate NaN.
        if (worldUnitsPerRepeat <= 0.0 || !Double.isFinite(worldUnitsPerRepeat)) {
            throw new IllegalArgumentException("Invalid boundary texture scale");
        }

        List<CompiledBoundaryVolume> volumes = plan.volumes();
        List<List<MapPoint>> loops = volumes.stream().map(BoundaryContour::loop).toList();
        // Each solid band narrows the range. For example, bands 0..10 and 4..20 give 4..10.
        // Without any band, both ends stay infinite and BoundaryMeshCache clamps them to the body
        // window.
        double minimum = Double.NEGATIVE_INFINITY;
        double maximum = Double.POSITIVE_INFINITY;
        for (CompiledBoundaryVolume volume : volumes) {
            if (volume.source().verticalPolicy() instanceof VerticalPolicy.SolidBand band) {
                minimum = Math.max(minimum, band.minBodyY());
                maximum = Math.min(maximum, band.maxBodyY());
            }
        }

        ArrayList<Wall> walls = new ArrayList<>();
        for (int source = 0; source < loops.size(); source++) {
            List<MapPoint> loop = loops.get(source);
            double perimeter = 0.0;
            for (int edge = 0; edge < loop.size(); edge++) {
                perimeter += length(loop.get(edge), loop.get((edge + 1) % loop.size()));
            }
            // Written as !(perimeter > 0.0) so that a NaN perimeter is rejected too. An empty or
            // degenerate loop throws here.
            if (!(perimeter > 0.0) || !Double.isFinite(perimeter)) {
                throw new IllegalArgumentException("Boundary contour has no perimeter");
            }

            // The repeat count is rounded to a whole number of at least 1 so the texture meets
            // itself where the loop closes. For example, a perimeter of 50 at scale 16 gives
            // 3.125, which rounds to 3.
            int repeats = (int) Math.max(1, Math.round(perimeter / worldUnitsPerRepeat));
            BoundaryReason reason = volumes.get(source).source().reason();
            float farDistance = BoundaryMaterial.farDistance(reason);
            float heightFade = BoundaryMaterial.heightFade(reason);
            // Distance along the loop to the current edge's start, so texture coordinates continue
            // across edges.
            double arc = 0.0;
            for (int edge = 0; edge < loop.size(); edge++) {
                MapPoint a = loop.get(edge);
                MapPoint b = loop.get((edge + 1) % loop.size());
                double edgeLength = length(a, b);
                // Each edge starts as the whole span 0..1, and every other loop can only narrow
                // it.
                List<double[]> intervals = List.of(new double[]{0.0, 1.0});
                for (int other = 0; other < loops.size(); other++) {
                    if (other == source) {
                        continue;
                    }
                    // Coincident seams are emitted once only, by the volume with the lower source id.
                    boolean ownsSharedFace = volumes.get(source).source().id()
                            .compareTo(volumes.get(other).source().id()) < 0;
                    // Each edge is kept only where it lies inside every other loop, or on that
                    // loop's border when this volume owns the shared face.
                    intervals = intersect(intervals, legal(a, b, loops.get(other), ownsSharedFace));
                }

                // Clipped pieces take their u from their own position along the loop, so gaps do
                // not shift the texture on later pieces.
                for (double[] interval : intervals) {
                    walls.add(new Wall(
                            lerpX(a, b, interval[0]),
                            lerpZ(a, b, interval[0]),
                            lerpX(a, b, interval[1]),
                            lerpZ(a, b, interval[1]),
                            horizontalUv(arc + interval[0] * edgeLength, perimeter, repeats),
                            horizontalUv(arc + interval[1] * edgeLength, perimeter, repeats),
                            farDistance,
                            heightFade
                    ));
                }
                arc += edgeLength;
            }
        }
        return new BoundaryContour(walls, minimum, maximum);
    }

    static float horizontalUv(double arcLength, double perimeter, int repeats) {
        // Example: arc 25 on a perimeter of 50 with 3 repeats gives u = 1.5.
        return (float) (arcLength * repeats / perimeter);
    }

    static float verticalUv(double y, double anchorY, double worldUnitsPerRepeat) {
        // v counts repeats above anchorY, so walls built from different windows with the same
        // anchor line up.
        return (float) ((y - anchorY) / worldUnitsPerRepeat);
    }

    private static List<MapPoint> loop(CompiledBoundaryVolume volume) {
        BoundaryVector origin = volume.origin();
        return volume.contour().stream()
                .map(vertex -> new MapPoint(origin.x() + vertex.x(), origin.z() + vertex.z()))
                .toList();
    }

    /**
     * Splits segment a..b at every parameter where it crosses an edge of the polygon or touches
     * one of its vertices. Each piece is then judged by its midpoint. Kept pieces that touch are
     * merged into one interval.
     */
    private static List<double[]> legal(
            MapPoint a,
            MapPoint b,
            List<MapPoint> polygon,
            boolean ownsSharedFace
    ) {
        double rx = b.x() - a.x();
        double rz = b.y() - a.y();
        double squared = rx * rx + rz * rz;
        TreeSet<Double> cuts = new TreeSet<>(List.of(0.0, 1.0));
        for (int edge = 0; edge < polygon.size(); edge++) {
            MapPoint c = polygon.get(edge);
            MapPoint d = polygon.get((edge + 1) % polygon.size());
            double sx = d.x() - c.x();
            double sz = d.y() - c.y();
            double denominator = rx * sz - rz * sx;
            // A zero denominator means the edges are parallel. In that case only the vertex
            // projection below can add a cut.
            if (denominator != 0.0) {
                double t = ((c.x() - a.x()) * sz - (c.y() - a.y()) * sx) / denominator;
                double u = ((c.x() - a.x()) * rz - (c.y() - a.y()) * rx) / denominator;
                // t is the position along a..b and u is the position along c..d. Endpoints of a..b
                // are excluded because 0 and 1 are already cuts.
                if (t > 0.0 && t < 1.0 && u >= 0.0 && u <= 1.0) {
                    cuts.add(t);
                }
            }

            // Projects polygon vertex c onto a..b and adds a cut where the vertex lies within
            // EPSILON of the segment. This catches collinear overlaps that the crossing test
            // misses.
            double t = ((c.x() - a.x()) * rx + (c.y() - a.y()) * rz) / squared;
            if (t > 0.0 && t < 1.0
                    && distance(c, lerpX(a, b, t), lerpZ(a, b, t)) <= EPSILON) {
                cuts.add(t);
            }
        }

        ArrayList<double[]> kept = new ArrayList<>();
        Double previous = null;
        for (double cut : cuts) {
            // Pieces shorter than EPSILON in world units are skipped, because their midpoint would
            // be meaningless.
            if (previous != null
                    && (cut - previous) * Math.sqrt(squared) > EPSILON) {
                double middle = (previous + cut) / 2.0;
                MapPoint point = new MapPoint(lerpX(a, b, middle), lerpZ(a, b, middle));
                // A midpoint on the other polygon's border marks a shared seam, which is kept only
                // by its owner. Any other midpoint is kept when it is inside the polygon.
                if (onBoundary(polygon, point)
                        ? ownsSharedFace
                        : MapPolygons.contains(polygon, point)) {
                    // Exact equality works here because consecutive pieces share the same cut
                    // value.
                    if (!kept.isEmpty() && kept.getLast()[1] == previous) {
                        kept.getLast()[1] = cut;
                    } else {
                        kept.add(new double[]{previous, cut});
                    }
                }
            }
            previous = cut;
        }
        return kept;
    }

    /**
     * Pairwise overlap of two interval lists. If either list is empty, the result is empty, which
     * drops the edge.
     */
    private static List<double[]> intersect(List<double[]> left, List<double[]> right) {
        ArrayList<double[]> result = new ArrayList<>();
        for (double[] l : left) {
            for (double[] r : right) {
                double start = Math.max(l[0], r[0]);
                double end = Math.min(l[1], r[1]);
                if (start < end) {
                    result.add(new double[]{start, end});
                }
            }
        }
        return result;
    }

    private static boolean onBoundary(List<MapPoint> polygon, MapPoint point) {
        for (int edge = 0; edge < polygon.size(); edge++) {
            if (distanceToSegment(point, polygon.get(edge), polygon.get((edge + 1) % polygon.size()))
                    <= EPSILON) {
                return true;
            }
        }
        return false;
    }

    private static double distanceToSegment(MapPoint point, MapPoint c, MapPoint d) {
        double sx = d.x() - c.x();
        double sz = d.y() - c.y();
        // The projection is clamped to the segment, so points beyond an end measure distance to
        // that endpoint.
        double t = Math.clamp(
                ((point.x() - c.x()) * sx + (point.y() - c.y()) * sz)
                        / (sx * sx + sz * sz),
                0.0,
                1.0
        );
        return distance(point, c.x() + sx * t, c.y() + sz * t);
    }

    private static double length(MapPoint a, MapPoint b) {
        return Math.hypot(b.x() - a.x(), b.y() - a.y());
    }

    private static double distance(MapPoint point, double x, double z) {
        return Math.hypot(point.x() - x, point.y() - z);
    }

    private static double lerpX(MapPoint a, MapPoint b, double t) {
        // At t = 1 the endpoint is returned exactly instead of through rounding, so a wall ending
        // at b meets the next edge's wall without a hairline gap.
        return t == 1.0 ? b.x() : a.x() + (b.x() - a.x()) * t;
    }

    private static double lerpZ(MapPoint a, MapPoint b, double t) {
        return t == 1.0 ? b.y() : a.y() + (b.y() - a.y()) * t;
    }

    /**
     * One vertical wall strip: world x/z endpoints, horizontal texture coordinates at each end,
     * and the fade parameters of its volume's reason.
     */
    record Wall(
            double ax,
            double az,
            double bx,
            double bz,
            float u0,
            float u1,
            float farDistance,
            float heightFade
    ) {
    }
}
