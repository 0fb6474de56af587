/*
 * Immutable polyline of waypoints, with one traversal type for each segment between consecutive
 * waypoints.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.minecraft.world.phys.Vec3;

public record NavigationRoute(
        List<Vec3> waypoints,
        List<TraversalType> segments
) {

    /**
     * The constructor rejects routes above this many waypoints, and route builders check it as
     * they go.
     */
    public static final int MAX_WAYPOINTS = 4096;
    public static final NavigationRoute EMPTY = new NavigationRoute(List.of(), List.of());

    /**
     * Copies both lists, then requires at most MAX_WAYPOINTS non-null waypoints with finite
     * coordinates, and exactly size minus one non-null segments, zero for an empty route.
     */
    public NavigationRoute {
        waypoints = List.copyOf(waypoints);
        segments = List.copyOf(segments);
        if (waypoints.size() > MAX_WAYPOINTS
                || waypoints.stream().anyMatch(point -> point == null
                || !Double.isFinite(point.x)
                || !Double.isFinite(point.y)
                || !Double.isFinite(point.z))
        ) {
            throw new IllegalArgumentException("Invalid navigation waypoints");
        }
        if (segments.size() != Math.max(0, waypoints.size() - 1)
                || segments.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Invalid navigation segments");
        }
    }

    /**
     * Labels every segment WALK.
     */
    public NavigationRoute(List<Vec3> waypoints) {
        this(waypoints, Collections.nCopies(Math.max(0, waypoints.size() - 1), TraversalType.WALK));
    }

    /**
     * Projects the point onto each segment, clamping to the segment's ends, and keeps the smallest
     * squared distance. The last index pairs the final waypoint with itself, so a one-point route
     * measures to that point, and an empty route gives infinity. Example: segment (0,0,0)-(10,0,0)
     * and point (5,3,0) give t 0.5 and a result of 9.0.
     */
    public double distanceSquared(Vec3 point) {
        double nearest = Double.POSITIVE_INFINITY;
        for (int i = 0; i < waypoints.size(); i++) {
            Vec3 a = waypoints.get(i);
            Vec3 b = waypoints.get(Math.min(i + 1, waypoints.size() - 1));
            Vec3 edge = b.subtract(a);
            double t = edge.lengthSqr() == 0.0 ? 0.0
                    : Math.clamp(point.subtract(a).dot(edge) / edge.lengthSqr(), 0.0, 1.0);
            nearest = Math.min(nearest, point.distanceToSqr(a.add(edge.scale(t))));
        }
        return nearest;
    }
}
