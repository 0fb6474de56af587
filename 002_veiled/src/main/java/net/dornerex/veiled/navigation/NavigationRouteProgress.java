/*
 * Tracks how far along a route a player is, as a segment index and a fraction along that segment,
 * plus the squared distance to the route. update is called repeatedly with the same route and only
 * ever moves the position forward. reset returns the search to the first segment, which is needed
 * when a different route is used.
 */
package net.dornerex.veiled.navigation;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class NavigationRouteProgress {
    private int segmentIndex;
    private double fraction;
    private double distanceSquared = Double.POSITIVE_INFINITY;

    public int segmentIndex() {
        return segmentIndex;
    }

    public double fraction() {
        return fraction;
    }

    public double distanceSquared() {
        return distanceSquared;
    }

    public void reset() {
        segmentIndex = 0;
        fraction = 0;
        distanceSquared = Double.POSITIVE_INFINITY;
    }

    public void update(NavigationRoute route, Vec3 player) {
        List<Vec3> points = route.waypoints();
        if (points.size() < 2) {
            segmentIndex = 0;
            fraction = 0;
            // With fewer than two points there is no leg, so the distance is measured to the
            // single point, or is infinite when there are no points.
            distanceSquared = points.isEmpty() ? Double.POSITIVE_INFINITY : player.distanceToSqr(points.getFirst());
            return;
        }

        // Only the current segment and up to four after it are searched, so progress cannot leap
        // to a distant part of the route; for example, at segment 3 of 20 points, segments 3 to 7
        // are tried.
        int end = Math.min(points.size() - 1, segmentIndex + 5);
        double closest = Double.POSITIVE_INFINITY;
        int bestSegment = segmentIndex;
        double bestFraction = fraction;
        for (int i = segmentIndex; i < end; i++) {
            Vec3 a = points.get(i);
            Vec3 delta = points.get(i + 1).subtract(a);
            double length = delta.lengthSqr();
            double t = length == 0 ? 0 : Math.clamp(player.subtract(a).dot(delta) / length, 0, 1);
            double distance = player.distanceToSqr(a.add(delta.scale(t)));
            if (distance < closest) {
                closest = distance;
                bestSegment = i;
                bestFraction = t;
            }
        }

        // Progress only advances, to a later segment or to the same segment at an equal or greater
        // fraction; moving backward keeps the stored position but still updates the distance.
        if (bestSegment > segmentIndex || bestFraction >= fraction) {
            segmentIndex = bestSegment;
            fraction = bestFraction;
            // Near the end of a segment (fraction 0.98 or more), progress steps to the next
            // segment unless this is the last one.
            if (fraction >= 0.98 && segmentIndex + 1 < points.size() - 1) {
                segmentIndex++;
                fraction = 0;
            }
        }
        distanceSquared = closest;
    }
}
