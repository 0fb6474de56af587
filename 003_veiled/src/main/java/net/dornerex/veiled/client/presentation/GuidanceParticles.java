/*
 * Decides where guidance particles appear. visible is a horizontal radius check around the player,
 * and active ties each position kind to the phases when it is marked. localRoute samples points
 * along a navigation route near the player. Straight stair runs found by stairEnd are drawn as one
 * slanted segment instead of the stepped waypoint path.
 */
package net.dornerex.veiled.client.presentation;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRoute;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.minecraft.world.phys.Vec3;

public final class GuidanceParticles {
    private GuidanceParticles() {
    }

    public static boolean visible(double x, double z, double playerX, double playerZ, double distance) {
        double dx = x - playerX;
        double dz = z - playerZ;
        // Squared distances avoid a square root. The boundary counts as visible, so dx 3, dz 4 and
        // distance 5 give 25 <= 25.
        return dx * dx + dz * dz <= distance * distance;
    }

    public static boolean active(PositionKind kind, MatchPhase phase) {
        return switch (kind) {
            // House targets are shown from the return home until the night ends; every other kind
            // is shown only during a meeting.
            case HOUSE -> phase == MatchPhase.RETURN_HOME
                    || phase == MatchPhase.NIGHT_SELECTION
                    || phase == MatchPhase.NIGHT_RESOLUTION;
            case MEETING_SEAT, EXECUTION_SLOT, FREE -> phase == MatchPhase.MEETING;
        };
    }

    public static List<Vec3> localRoute(NavigationRoute route, Vec3 player, double distance) {
        return localRoute(route, 0, player, distance);
    }

    public static List<Vec3> localRoute(
            NavigationRoute route,
            int segmentIndex,
            Vec3 player,
            double distance
    ) {
        List<Vec3> particles = new ArrayList<>();
        List<Vec3> points = route.waypoints();
        // Starting at no less than 1 lets each pass read the segment from waypoint i - 1 to
        // waypoint i.
        for (int i = Math.max(1, segmentIndex); i < points.size(); i++) {
            Vec3 a = points.get(i - 1);
            // Moving the loop index to the end of a stair run skips the run's inner waypoints, so
            // the next pass starts after the run.
            i = stairEnd(route, i - 1);
            Vec3 b = points.get(i);
            double nearest = Math.min(a.distanceToSqr(player), b.distanceToSqr(player));
            // Every point on a segment lies within the segment's length of either endpoint. So if
            // the nearer endpoint is farther than distance plus length, no sample can be visible.
            if (nearest > (distance + a.distanceTo(b)) * (distance + a.distanceTo(b))) {
                continue;
            }
            // Takes one sample per 0.35 blocks. A 1.0 block segment gives 3 samples at fractions
            // 0, 1/3 and 2/3. The end point is left to the next segment, and a zero-length segment
            // still yields its start.
            int count = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 0.35));
            for (int sample = 0; sample < count; sample++) {
                Vec3 point = a.lerp(b, sample / (double) count);
                if (point.distanceToSqr(player) <= distance * distance) {
                    particles.add(point);
                }
            }
        }
        return List.copyOf(particles);
    }

    // Returns the index of the last waypoint of a straight stair run starting at start,
    // or start + 1 when the segment does not begin such a run.
    private static int stairEnd(NavigationRoute route, int start) {
        List<Vec3> points = route.waypoints();
        Vec3 first = points.get(start + 1).subtract(points.get(start));
        // A run starts either with a pure upward step, or with a flat step followed by a lower
        // waypoint, which marks a descent.
        boolean ascending = first.y > 0.0 && first.horizontalDistanceSqr() < 1.0e-12;
        if (!ascending && (Math.abs(first.y) > 1.0e-6
                || start + 2 >= points.size()
                || points.get(start + 2).y >= points.get(start + 1).y)) {
            return start + 1;
        }
        Vec3 direction = null;
        double horizontal = 0.0;
        double vertical = 0.0;
        boolean risen = false;
        int end = start + 1;
        for (int i = start + 1; i < points.size()
                && route.segments().get(i - 1) == TraversalType.WALK; i++) {
            Vec3 delta = points.get(i).subtract(points.get(i - 1));
            if (delta.horizontalDistanceSqr() < 1.0e-12) {
                // Vertical steps must keep the run's direction. Consecutive vertical moves may add
                // up to at most 0.6 blocks, and each flat move resets that total.
                if (ascending ? delta.y <= 0.0 : delta.y >= 0.0) {
                    return end;
                }
                vertical += Math.abs(delta.y);
                if (vertical > 0.6) {
                    return end;
                }
                horizontal = 0.0;
                risen = true;
                if (!ascending && direction != null) {
                    end = i;
                }
                continue;
            }
            if (Math.abs(delta.y) > 1.0e-6) {
                return end;
            }
            Vec3 heading = delta.normalize();
            // Flat moves must keep one heading and may total at most 1.0 block between vertical
            // steps.
            if (direction != null && direction.dot(heading) < 0.999999) {
                return end;
            }
            direction = heading;
            horizontal += delta.horizontalDistance();
            if (horizontal > 1.0) {
                return end;
            }
            vertical = 0.0;
            // When ascending, the end advances only after a rise followed by a flat move; when
            // descending, it advances at a drop once a heading is known. Either way the run ends
            // on a full step.
            if (ascending && risen) {
                end = i;
            }
        }
        return end;
    }
}
