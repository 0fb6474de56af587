/*
 * Checks single moves of a box-shaped body against world collisions and returns the waypoints a
 * move passes through, or nothing when the move fails. standing, clear and climbing test one foot
 * position. walk, jump and climb build candidate paths from these tests and from swept, which
 * samples the body along a segment. valid re-checks a stored route from the waypoint nearest the
 * current position.
 */
package net.dornerex.veiled.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Produces physically bounded stand/walk/jump/climb paths for validation. */
public final class WalkabilityEvaluator {
    /**
     * Shrinks the body vertically so that resting on a floor or touching a ceiling does not count
     * as a collision.
     */
    private static final double EPSILON = 1.0E-5;
    private final WorldCollisionAdapter world;
    private final double halfWidth;
    private final double height;

    public WalkabilityEvaluator(WorldCollisionAdapter world, double width, double height) {
        this.world = world; halfWidth = width / 2; this.height = height;
    }

    private AABB body(Vec3 feet) {
        return new AABB(feet.x - halfWidth, feet.y + EPSILON, feet.z - halfWidth,
                feet.x + halfWidth, feet.y + height - EPSILON, feet.z + halfWidth);
    }

    public boolean clear(AABB box) { return world.loaded(box) && world.collisions(box).stream().noneMatch(shape -> shape.intersects(box)); }

    public boolean standing(Vec3 feet) {
        // Needs a free body, an accepted support for the body extended 0.05 down, and a shape
        // whose top lies within 0.02 of the feet.
        if (!clear(body(feet)) || !world.safeSupport(body(feet).expandTowards(0, -.05, 0))) return false;
        AABB support = new AABB(feet.x - halfWidth, feet.y - .02, feet.z - halfWidth,
                feet.x + halfWidth, feet.y + EPSILON, feet.z + halfWidth);
        return world.loaded(support) && world.collisions(support).stream()
                .anyMatch(shape -> Math.abs(shape.maxY - feet.y) < .02 && shape.intersects(support));
    }

    public boolean climbing(Vec3 feet) { return world.climbable(feet) && clear(body(feet)); }

    public Optional<List<Vec3>> climb(Vec3 from, Vec3 to) {
        // Limits a climb to about one block of rise or fall and 1.5 blocks across. At least one
        // end must be on a climbable spot.
        if (Math.abs(to.y - from.y) > 1.01 || Math.hypot(to.x - from.x, to.z - from.z) > 1.50
                || !climbing(from) && !climbing(to)) return Optional.empty();
        Vec3 corner = new Vec3(from.x, to.y, from.z), otherCorner = new Vec3(to.x, from.y, to.z);
        // Tries a straight move first, then vertical-first through the corner, then
        // horizontal-first. The first candidate whose segments all pass is returned, with repeated
        // points dropped.
        for (List<Vec3> candidate : List.of(List.of(to), List.of(corner, to), List.of(otherCorner, to))) {
            Vec3 previous = from; boolean valid = true;
            for (Vec3 point : candidate) {
                if (!climbSegment(previous, point)) { valid = false; break; }
                previous = point;
            }
            if (valid) {
                ArrayList<Vec3> points = new ArrayList<>(); previous = from;
                for (Vec3 point : candidate) { if (!point.equals(previous)) points.add(point); previous = point; }
                if (points.isEmpty()) points.add(to);
                return Optional.of(List.copyOf(points));
            }
        }
        return Optional.empty();
    }

    public boolean climbSegment(Vec3 from, Vec3 to) {
        if (!swept(from, to, from, to)) return false;
        // Beyond the body sweep, every 0.125-block sample must be climbable or a standing spot, so
        // a climb cannot cross open air.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / .125));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            if (!world.climbable(point) && !standing(point)) return false;
        }
        return true;
    }

    /** Standing positions on supporting tops within a column, between minY and maxY. */
    public List<Vec3> landings(double x, double z, double minY, double maxY) {
        AABB column = new AABB(x - halfWidth, minY - EPSILON, z - halfWidth, x + halfWidth, maxY + EPSILON, z + halfWidth);
        if (!world.loaded(column)) return List.of();
        // Each distinct shape top in the column becomes a candidate. Only tops where the body can
        // stand are kept, lowest first.
        return world.collisions(column).stream().map(shape -> shape.maxY).distinct()
                .filter(y -> y >= minY - EPSILON && y <= maxY + EPSILON).map(y -> new Vec3(x, y, z))
                .filter(this::standing).sorted(Comparator.comparingDouble(point -> point.y)).toList();
    }

    private boolean swept(Vec3 a, Vec3 b, Vec3 from, Vec3 to) {
        AABB bounds = body(a).minmax(body(b));
        // Obstacles are fetched once for the union of the two end boxes and reused for every
        // 0.25-block sample. Each sampled box must also be loaded.
        List<AABB> candidates = world.collisions(bounds, from, to);
        int steps = Math.max(1, (int) Math.ceil(a.distanceTo(b) / .25));
        for (int i = 0; i <= steps; i++) {
            AABB player = body(a.lerp(b, (double) i / steps));
            if (!world.loaded(player) || candidates.stream().anyMatch(shape -> shape.intersects(player))) return false;
        }
        return true;
    }

    public Optional<List<Vec3>> walk(Vec3 from, Vec3 to) {
        if (!standing(from) || !standing(to) || Math.abs(to.y - from.y) > 1.01) return Optional.empty();
        // Steps in 0.125-block horizontal samples and snaps each sample to the landing closest in
        // height to the previous point, within 0.6 blocks.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(to.x - from.x, to.z - from.z) / .125));
        ArrayList<Vec3> points = new ArrayList<>(); points.add(from); Vec3 previous = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 sample = i == steps ? to : from.lerp(to, (double) i / steps);
            double previousY = previous.y;
            Optional<Vec3> floor = landings(sample.x, sample.z, previousY - .60, previousY + .60).stream()
                    .min(Comparator.comparingDouble(candidate -> Math.abs(candidate.y - previousY)));
            if (floor.isEmpty()) return Optional.empty();
            Vec3 point = floor.get();
            // Each step rises first at the old spot, crosses at the higher level, then drops at
            // the new spot. From y 64 to 64.5 it sweeps up 0.5, then across, and skips the drop
            // because the crossing point already equals the landing.
            double upperY = Math.max(previous.y, point.y);
            Vec3 raised = new Vec3(previous.x, upperY, previous.z), across = new Vec3(point.x, upperY, point.z);
            if ((previous.equals(raised) || swept(previous, raised, from, to))
                    && swept(raised, across, from, to)
                    && (across.equals(point) || swept(across, point, from, to))) {
                appendWalkPoint(points, raised); appendWalkPoint(points, across); appendWalkPoint(points, point);
                previous = point;
            } else return Optional.empty();
        }
        // The snapped final landing can differ in height from to, which fails the walk. The start
        // is then removed, and paths with more than four points after merging are rejected.
        if (!previous.equals(to)) return Optional.empty();
        points.removeFirst(); if (points.isEmpty()) points.add(to);
        return points.size() <= 4 ? Optional.of(List.copyOf(points)) : Optional.empty();
    }

    private static void appendWalkPoint(List<Vec3> points, Vec3 point) {
        // Duplicates are skipped, and a point continuing in the same direction replaces the last
        // one. After (0,0,0) and (1,0,0), adding (2,0,0) removes (1,0,0).
        if (points.getLast().equals(point)) return;
        if (points.size() >= 2) {
            Vec3 first = points.get(points.size() - 2), before = points.getLast().subtract(first),
                    after = point.subtract(points.getLast());
            if (before.cross(after).lengthSqr() < 1.0E-12 && before.dot(after) >= 0) points.removeLast();
        }
        points.add(point);
    }

    public Optional<List<Vec3>> jump(Vec3 from, Vec3 to) {
        if (!standing(from) || !standing(to) || to.y - from.y > 1.25 || from.y - to.y > 3.0) return Optional.empty();
        double horizontal = Math.hypot(to.x - from.x, to.z - from.z);
        if (horizontal > 4.50) return Optional.empty();
        // Airtime is horizontal / 4.3, clamped to 0.35..1.10. initialY is the launch speed whose
        // arc under gravity 32 ends at to.y after that airtime.
        int steps = 4; double airtime = Math.max(.35, Math.min(1.10, horizontal / 4.30));
        double gravity = 32.0, initialY = (to.y - from.y) / airtime + gravity * airtime / 2.0;
        // A 1-block rise over 2.15 blocks gives an airtime of 0.5 and a launch speed of 2 + 8 =
        // 10, which is over 8.5. A 3-block drop at an airtime of 0.35 gives a negative speed.
        if (initialY < 0 || initialY > 8.50) return Optional.empty();
        ArrayList<Vec3> points = new ArrayList<>(steps); Vec3 previous = from;
        for (int i = 1; i <= steps; i++) {
            double t = airtime * i / steps;
            double y = from.y + initialY * t - gravity * t * t / 2.0;
            Vec3 point = new Vec3(from.x + (to.x - from.x) * i / steps, y, from.z + (to.z - from.z) * i / steps);
            // The last of the four arc samples is snapped exactly to the target. Each sample must
            // be clear and swept from the one before.
            if (i == steps) point = to;
            if (!clear(body(point)) || !swept(previous, point, from, to)) return Optional.empty();
            points.add(point); previous = point;
        }
        return Optional.of(List.copyOf(points));
    }

    @Deprecated
    public List<Vec3> passage(Vec3 from, Vec3 to) {
        Optional<List<Vec3>> validated = walk(from, to).or(() -> jump(from, to));
        if (validated.isPresent()) return validated.get();
        // When neither walk nor jump fits, it lifts 1.25 blocks above the start, crosses, and
        // drops. Only the target must be a standing spot.
        if (!standing(to) || to.y - from.y > 1.25 || from.y - to.y > 3.0) return List.of();
        double height = from.y + 1.25;
        Vec3 raised = new Vec3(from.x, height, from.z), across = new Vec3(to.x, height, to.z);
        if (swept(from, raised, from, to) && swept(raised, across, from, to) && swept(across, to, from, to)) {
            ArrayList<Vec3> points = new ArrayList<>(); points.add(raised);
            if (!across.equals(raised) && !across.equals(to)) points.add(across);
            points.add(to); return List.copyOf(points);
        }
        return List.of();
    }

    /** Checks the rest of a route, starting at the waypoint nearest to the given position. */
    public boolean valid(NavigationRoute route, Vec3 position) {
        List<Vec3> points = route.waypoints(); int nearest = 0;
        for (int i = 1; i < points.size(); i++)
            if (position.distanceToSqr(points.get(i)) < position.distanceToSqr(points.get(nearest))) nearest = i;
        for (int i = nearest; i < points.size() - 1; i++) {
            TraversalType traversal = route.segments().get(i);
            if (traversal == TraversalType.CLIMB) {
                if (!climbSegment(points.get(i), points.get(i + 1))) return false;
            } else if (traversal == TraversalType.JUMP) {
                // A jump is re-checked only at its landing body.
                if (!clear(body(points.get(i + 1)))) return false;
            } else {
                double previousY = points.get(Math.max(0, i - 1)).y;
                // A walk waypoint must be standing only when it is a local low point. Raised or
                // crossing points in mid-step are only swept.
                if (points.get(i).y <= previousY && points.get(i).y <= points.get(i + 1).y && !standing(points.get(i))) return false;
                if (!swept(points.get(i), points.get(i + 1), points.get(i), points.get(i + 1))) return false;
            }
        }
        return standing(points.getLast());
    }
}
