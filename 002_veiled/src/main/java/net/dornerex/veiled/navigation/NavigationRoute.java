/*
 * An immutable route of waypoints with one traversal type for each leg between consecutive
 * waypoints, validated on construction. It can also give the squared distance from any point to
 * its nearest leg.
 */
package net.dornerex.veiled.navigation;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public record NavigationRoute(List<Vec3> waypoints, List<TraversalType> segments) {
    public static final int MAX_WAYPOINTS = 4096;

    public static final NavigationRoute EMPTY = new NavigationRoute(List.of(), List.of());

    /**
     * Rejects more than 4096 waypoints, null or non-finite coordinates, a null segment, and any
     * segment list whose size is not the waypoint count minus one (zero for an empty route).
     */
    public NavigationRoute {
        waypoints = List.copyOf(waypoints);
        segments = List.copyOf(segments);
        if (waypoints.size() > MAX_WAYPOINTS || waypoints.stream()
                .anyMatch(point -> point == null || !Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z))) {
            throw new IllegalArgumentException("Invalid navigation waypoints");
        }
        if (segments.size() != Math.max(0, waypoints.size() - 1) || segments.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Invalid navigation segments");
        }
    }

    /**
     * Every leg defaults to walking.
     */
    public NavigationRoute(List<Vec3> waypoints) {
        this(waypoints, Collections.nCopies(Math.max(0, waypoints.size() - 1), TraversalType.WALK));
    }

    /**
     * Projects the point onto each leg, clamped to the leg's ends; the last index pairs the final
     * waypoint with itself, so a one-point route gives the distance to that point and an empty
     * route gives infinity.
     */
    public double distanceSquared(Vec3 point) {
        double nearest = Double.POSITIVE_INFINITY;
        for (int i = 0; i < waypoints.size(); i++) {
            Vec3 a = waypoints.get(i);
            Vec3 b = waypoints.get(Math.min(i + 1, waypoints.size() - 1));
            Vec3 edge = b.subtract(a);
            double t = edge.lengthSqr() == 0 ? 0 : Math.clamp(point.subtract(a).dot(edge) / edge.lengthSqr(), 0, 1);
            nearest = Math.min(nearest, point.distanceToSqr(a.add(edge.scale(t))));
        }
        return nearest;
    }
}
