/*
 * Tracks how far a player has advanced along a route, as a segment index plus a fraction along it,
 * and never moves backward. Each update searches only a short window ahead of the stored position,
 * so state carries over between calls and reset is needed before following another route.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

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
        fraction = 0.0;
        distanceSquared = Double.POSITIVE_INFINITY;
    }

    public void update(NavigationRoute route, Vec3 player) {
        List<Vec3> points = route.waypoints();
        if (points.size() < 2) {
            segmentIndex = 0;
            fraction = 0.0;
            distanceSquared = points.isEmpty()
                    ? Double.POSITIVE_INFINITY
                    : player.distanceToSqr(points.getFirst());
            return;
        }
        // Example: at segment 2 of a ten-waypoint route, end is min(9, 7), so segments 2 to 6 are
        // checked.
        int end = Math.min(points.size() - 1, segmentIndex + 5);
        double best = Double.POSITIVE_INFINITY;
        int bestSegment = segmentIndex;
        double bestFraction = fraction;
        for (int i = segmentIndex; i < end; i++) {
            Vec3 a = points.get(i);
            Vec3 delta = points.get(i + 1).subtract(a);
            double length = delta.lengthSqr();
            double t = length == 0.0 ? 0.0
                    : Math.clamp(player.subtract(a).dot(delta) / length, 0.0, 1.0);
            double distance = player.distanceToSqr(a.add(delta.scale(t)));
            if (distance < best) {
                best = distance;
                bestSegment = i;
                bestFraction = t;
            }
        }
        // Advances only to a later segment or further along the same one; a closer point behind is
        // ignored but still sets distanceSquared.
        if (bestSegment > segmentIndex || bestFraction >= fraction) {
            segmentIndex = bestSegment;
            fraction = bestFraction;
            // At 98% of a segment, moves on to the next unless this is the last segment, where the
            // fraction can reach 1.
            if (fraction >= 0.98 && segmentIndex + 1 < points.size() - 1) {
                segmentIndex++;
                fraction = 0.0;
            }
        }
        distanceSquared = best;
    }
}
