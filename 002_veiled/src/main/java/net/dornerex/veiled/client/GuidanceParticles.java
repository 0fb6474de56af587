/*
 * Decides where guidance particles appear: which position kinds guide in which phase, a horizontal
 * range check, and sampling of a navigation route into points near the player. localRoute walks
 * the waypoint segments and asks stairEnd to merge a run of stair steps into one straight span, so
 * particles trace a slope rather than every riser and tread. It keeps only the sampled points
 * within range.
 */
package net.dornerex.veiled.client;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.navigation.NavigationRoute;
import net.dornerex.veiled.navigation.TraversalType;
import net.minecraft.world.phys.Vec3;

public final class GuidanceParticles {
    private GuidanceParticles() {
    }

    public static boolean visible(double x, double z, double playerX, double playerZ,
                                  double distance) {
        double dx = x - playerX;
        double dz = z - playerZ;
        // Compares squared lengths to avoid a square root and ignores height; e.g. dx = 3, dz = 4,
        // distance 5 gives 25 <= 25, so the point is visible.
        return dx * dx + dz * dz <= distance * distance;
    }

    /** Whether guidance toward a position of this kind applies in the given phase. */
    public static boolean active(PositionKind kind, MatchPhase phase) {
        return switch (kind) {
            case HOUSE -> phase == MatchPhase.RETURN_HOME
                    || phase == MatchPhase.NIGHT_SELECTION
                    || phase == MatchPhase.NIGHT_RESOLUTION;
            case MEETING_SEAT, EXECUTION_SLOT, FREE -> phase == MatchPhase.MEETING;
        };
    }

    public static List<Vec3> localRoute(NavigationRoute route, Vec3 player, double distance) {
        return localRoute(route, 0, player, distance);
    }

    /** Samples route points within range of the player from the given segment on, treating stair runs as single spans. */
    public static List<Vec3> localRoute(NavigationRoute route, int segmentIndex, Vec3 player,
                                        double distance) {
        List<Vec3> particles = new ArrayList<>();
        List<Vec3> points = route.waypoints();
        // Each pass reads point i - 1, so i starts at least at 1; a segmentIndex of 0 behaves like
        // 1.
        for (int i = Math.max(1, segmentIndex); i < points.size(); i++) {
            Vec3 a = points.get(i - 1);
            // The loop index jumps to the end of a stair run, so the merged waypoints are skipped
            // and the next pass starts from b.
            i = stairEnd(route, i - 1);
            Vec3 b = points.get(i);
            // A quick cull: no point on the segment can be in range if both ends are farther than
            // the distance plus its length; e.g. with distance 8 and length 2, the segment is
            // skipped when its nearer end is beyond 10.
            if (Math.min(a.distanceToSqr(player), b.distanceToSqr(player))
                    > (distance + a.distanceTo(b)) * (distance + a.distanceTo(b))) continue;
            // Samples roughly every 0.35 blocks; a length of 1.0 gives ceil(2.86) = 3 samples at t
            // = 0, 1/3 and 2/3, so b itself is not sampled here.
            int count = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 0.35));
            for (int sample = 0; sample < count; sample++) {
                Vec3 point = a.lerp(b, (double) sample / count);
                if (point.distanceToSqr(player) <= distance * distance) particles.add(point);
            }
        }
        return List.copyOf(particles);
    }

    private static int stairEnd(NavigationRoute route, int start) {
        List<Vec3> points = route.waypoints();
        Vec3 first = points.get(start + 1).subtract(points.get(start));
        // A purely vertical rise starts an ascending run; otherwise only a flat step followed by a drop can start a descent.
        boolean ascending = first.y > 0 && first.horizontalDistanceSqr() < 1.0e-12;
        // Anything that cannot start a stair run is returned as a single segment.
        if (!ascending && (Math.abs(first.y) > 1.0e-6
                || start + 2 >= points.size() || points.get(start + 2).y >= points.get(start + 1).y)) {
            return start + 1;
        }

        Vec3 direction = null;
        double horizontal = 0;
        double vertical = 0;
        boolean risen = false;
        int end = start + 1;
        // The run stops at the first segment that is not a walk; segment i - 1 joins waypoint i -
        // 1 to waypoint i.
        for (int i = start + 1; i < points.size()
                && route.segments().get(i - 1) == TraversalType.WALK; i++) {
            Vec3 delta = points.get(i).subtract(points.get(i - 1));
            if (delta.horizontalDistanceSqr() < 1.0e-12) {
                // A vertical move against the run's direction ends it.
                if (ascending ? delta.y <= 0 : delta.y >= 0) break;
                vertical += Math.abs(delta.y);
                // Stop at vertical moves taller than a single step.
                if (vertical > 0.6) break;
                // Horizontal distance restarts so each tread is measured on its own.
                horizontal = 0;
                risen = true;
                // When descending, the end moves to a drop only after at least one tread has been
                // seen.
                if (!ascending && direction != null) end = i;
                continue;
            }

            if (Math.abs(delta.y) > 1.0e-6) break;
            Vec3 heading = delta.normalize();
            // The heading must stay within a cosine of 0.999999 of the first tread's, so any turn
            // ends the run.
            if (direction != null && direction.dot(heading) < 0.999999) break;
            direction = heading;
            horizontal += delta.horizontalDistance();
            // Stop at flat runs longer than one step.
            if (horizontal > 1.0) break;
            vertical = 0;
            // When ascending, the end moves only onto treads reached after a rise.
            if (ascending && risen) end = i;
        }
        return end;
    }
}
