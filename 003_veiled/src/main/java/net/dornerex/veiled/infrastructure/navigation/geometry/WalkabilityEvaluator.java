/*
 * Decides whether a player-sized body can move between two foot positions by walking, jumping or
 * climbing, and returns the waypoints when it can. Every test reads the world only through
 * WorldCollisionAdapter, using a body box built from the configured width and height. standing and
 * clear are the primitives. walk follows the ground every 0.125 blocks with lift-and-cross
 * corners, jump samples a parabola, and climb tries a straight line and two L-shaped detours.
 * valid rechecks a stored route from the waypoint nearest the player onward.
 */
package net.dornerex.veiled.infrastructure.navigation.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRoute;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WalkabilityEvaluator {
    /**
     * Shrinks the body's top and bottom so that touching a floor or ceiling is not a collision.
     */
    private static final double EPSILON = 1.0e-5;
    private final WorldCollisionAdapter world;
    private final double halfWidth;
    private final double height;

    public WalkabilityEvaluator(WorldCollisionAdapter world, double width, double height) {
        this.world = world;
        this.halfWidth = width / 2.0;
        this.height = height;
    }

    private AABB body(Vec3 feet) {
        return new AABB(feet.x - halfWidth, feet.y + EPSILON, feet.z - halfWidth,
                feet.x + halfWidth, feet.y + height - EPSILON, feet.z + halfWidth);
    }

    /**
     * An unloaded region returns false, so unknown terrain counts as blocked.
     */
    public boolean clear(AABB box) {
        return world.loaded(box) && world.collisions(box).stream().noneMatch(shape -> shape.intersects(box));
    }

    /**
     * Requires three things: a free body, the adapter's safe-support check over a 0.05 sliver
     * below, and a collision box whose top lies within 0.02 of the feet. Feet at y=64 stand on a
     * box topping at 63.99 but not on one topping at 63.9.
     */
    public boolean standing(Vec3 feet) {
        if (!clear(body(feet)) || !world.safeSupport(body(feet).expandTowards(0, -0.05, 0))) return false;
        AABB support = new AABB(feet.x - halfWidth, feet.y - 0.02, feet.z - halfWidth,
                feet.x + halfWidth, feet.y + EPSILON, feet.z + halfWidth);
        return world.loaded(support) && world.collisions(support).stream()
                .anyMatch(shape -> Math.abs(shape.maxY - feet.y) < 0.02 && shape.intersects(support));
    }

    public boolean climbing(Vec3 feet) {
        return world.climbable(feet) && clear(body(feet));
    }

    /**
     * Limited to about one block of height and 1.5 across, and at least one end must be a climbing
     * spot. Candidates are tried in order: straight, then vertical-then-horizontal, then
     * horizontal-then-vertical. The first whose segments all pass wins, and points equal to their
     * predecessor are dropped.
     */
    public Optional<List<Vec3>> climb(Vec3 from, Vec3 to) {
        if (Math.abs(to.y - from.y) > 1.01 || Math.hypot(to.x - from.x, to.z - from.z) > 1.5) return Optional.empty();
        if (!climbing(from) && !climbing(to)) return Optional.empty();
        Vec3 corner = new Vec3(from.x, to.y, from.z);
        Vec3 otherCorner = new Vec3(to.x, from.y, to.z);
        for (List<Vec3> candidate : List.of(List.of(to), List.of(corner, to), List.of(otherCorner, to))) {
            Vec3 previous = from;
            boolean valid = true;
            for (Vec3 point : candidate) {
                if (!climbSegment(previous, point)) { valid = false; break; }
                previous = point;
            }
            if (valid) {
                ArrayList<Vec3> points = new ArrayList<>();
                previous = from;
                for (Vec3 point : candidate) {
                    if (!point.equals(previous)) points.add(point);
                    previous = point;
                }
                // Happens when from equals to, so the result is never empty.
                if (points.isEmpty()) points.add(to);
                return Optional.of(List.copyOf(points));
            }
        }
        return Optional.empty();
    }

    /**
     * The body must first sweep free. Then every sample, 0.125 blocks apart, must be climbable or
     * standable, which lets a climb start or end on a floor.
     */
    public boolean climbSegment(Vec3 from, Vec3 to) {
        if (!swept(from, to, from, to)) return false;
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.125));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            if (!world.climbable(point) && !standing(point)) return false;
        }
        return true;
    }

    /**
     * Candidate floors are the tops of the boxes in the column between minY and maxY. Duplicate
     * heights are removed, only heights where standing holds are kept, and the result is sorted
     * lowest first.
     */
    public List<Vec3> landings(double x, double z, double minY, double maxY) {
        AABB column = new AABB(x - halfWidth, minY - EPSILON, z - halfWidth,
                x + halfWidth, maxY + EPSILON, z + halfWidth);
        if (!world.loaded(column)) return List.of();
        return world.collisions(column).stream().map(shape -> shape.maxY).distinct()
                .filter(y -> y >= minY - EPSILON && y <= maxY + EPSILON)
                .map(y -> new Vec3(x, y, z)).filter(this::standing)
                .sorted(Comparator.comparingDouble(point -> point.y)).toList();
    }

    /**
     * a and b are the leg being swept; from and to go to the three-argument collisions overload,
     * whose default ignores them. Collisions are fetched once for the bounds of both end bodies,
     * then the body is sampled every 0.25 blocks.
     */
    private boolean swept(Vec3 a, Vec3 b, Vec3 from, Vec3 to) {
        AABB bounds = body(a).minmax(body(b));
        List<AABB> candidates = world.collisions(bounds, from, to);
        int steps = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 0.25));
        for (int i = 0; i <= steps; i++) {
            AABB player = body(a.lerp(b, (double) i / steps));
            if (!world.loaded(player) || candidates.stream().anyMatch(shape -> shape.intersects(player))) return false;
        }
        return true;
    }

    /**
     * Moves in horizontal steps of 0.125. At each sample the floor closest in height to the
     * previous floor, within plus or minus 0.6, is chosen, so a rise or drop of more than 0.6
     * between samples fails.
     */
    public Optional<List<Vec3>> walk(Vec3 from, Vec3 to) {
        if (!standing(from) || !standing(to) || Math.abs(to.y - from.y) > 1.01) return Optional.empty();

        int steps = Math.max(1, (int) Math.ceil(Math.hypot(to.x - from.x, to.z - from.z) / 0.125));
        ArrayList<Vec3> points = new ArrayList<>();
        points.add(from);
        Vec3 previous = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 sample = i == steps ? to : from.lerp(to, (double) i / steps);
            double previousY = previous.y;
            Optional<Vec3> floor = landings(sample.x, sample.z, previousY - 0.6, previousY + 0.6).stream()
                    .min(Comparator.comparingDouble(candidate -> Math.abs(candidate.y - previousY)));
            if (floor.isEmpty()) return Optional.empty();

            Vec3 point = floor.get();
            // Each step goes up first, then across, then down. Stepping up 0.5 lifts in place
            // before moving; stepping down moves across before dropping.
            double upperY = Math.max(previous.y, point.y);
            Vec3 raised = new Vec3(previous.x, upperY, previous.z);
            Vec3 across = new Vec3(point.x, upperY, point.z);
            if ((previous.equals(raised) || swept(previous, raised, from, to))
                    && swept(raised, across, from, to)
                    && (across.equals(point) || swept(across, point, from, to))) {
                appendWalkPoint(points, raised);
                appendWalkPoint(points, across);
                appendWalkPoint(points, point);
                previous = point;
                continue;
            }
            return Optional.empty();
        }
        // The last floor found must be exactly the target.
        if (!previous.equals(to)) return Optional.empty();
        points.removeFirst();
        if (points.isEmpty()) points.add(to);
        // appendWalkPoint merges collinear points, so a flat walk from (0,64,0) to (1,64,0)
        // collapses to just [to]. Paths that still need more than four waypoints are rejected.
        if (points.size() > 4) return Optional.empty();
        return Optional.of(List.copyOf(points));
    }

    /**
     * Skips repeats, and drops the last point when the new one keeps the same direction (zero
     * cross product, non-negative dot). For example, (0,0,0),(0.5,0,0) followed by (1,0,0) becomes
     * (0,0,0),(1,0,0).
     */
    private static void appendWalkPoint(List<Vec3> points, Vec3 point) {
        if (points.getLast().equals(point)) return;
        if (points.size() >= 2) {
            Vec3 first = points.get(points.size() - 2);
            Vec3 before = points.getLast().subtract(first);
            Vec3 after = point.subtract(points.getLast());
            if (before.cross(after).lengthSqr() < 1.0e-12 && before.dot(after) >= 0) points.removeLast();
        }
        points.add(point);
    }

    /**
     * Allows up to 1.25 up, 3 down and 4.5 across. Airtime scales with distance and is clamped to
     * 0.35..1.1. initialY is the launch speed that lands exactly at to.y under gravity 32 after
     * that airtime. A level jump of 1.5 gives airtime 0.35 and initialY 5.6, which passes; a level
     * jump of 4.3 gives airtime 1.0 and initialY 16, which exceeds 8.5 and fails.
     */
    public Optional<List<Vec3>> jump(Vec3 from, Vec3 to) {
        if (!standing(from) || !standing(to) || to.y - from.y > 1.25 || from.y - to.y > 3.0) return Optional.empty();

        double horizontal = Math.hypot(to.x - from.x, to.z - from.z);
        if (horizontal > 4.5) return Optional.empty();
        int steps = 4;
        double airtime = Math.max(0.35, Math.min(1.1, horizontal / 4.3));
        double gravity = 32.0;
        double initialY = (to.y - from.y) / airtime + gravity * airtime / 2.0;
        if (initialY < 0.0 || initialY > 8.5) return Optional.empty();

        ArrayList<Vec3> points = new ArrayList<>(steps);
        Vec3 previous = from;
        for (int i = 1; i <= steps; i++) {
            double t = airtime * i / steps;
            double y = from.y + initialY * t - gravity * t * t / 2.0;
            Vec3 point = new Vec3(
                    from.x + (to.x - from.x) * i / steps,
                    y,
                    from.z + (to.z - from.z) * i / steps);
            if (i == steps) point = to;
            // Each of the four arc samples must be free, and the sweep from the previous sample
            // must be clear. The last sample is set exactly to to.
            if (!clear(body(point)) || !swept(previous, point, from, to)) return Optional.empty();
            points.add(point);
            previous = point;
        }
        return Optional.of(List.copyOf(points));
    }

    @Deprecated
    public List<Vec3> passage(Vec3 from, Vec3 to) {
        // Prefers a validated walk, then a jump. Otherwise it builds a rough hop: up 1.25 above
        // the start, across, then down, checking only that each leg sweeps free and that to is
        // standable.
        Optional<List<Vec3>> validated = walk(from, to).or(() -> jump(from, to));
        if (validated.isPresent()) return validated.get();
        if (!standing(to) || to.y - from.y > 1.25 || from.y - to.y > 3.0) return List.of();

        double height = from.y + 1.25;
        Vec3 raised = new Vec3(from.x, height, from.z);
        Vec3 across = new Vec3(to.x, height, to.z);
        if (!swept(from, raised, from, to) || !swept(raised, across, from, to)
                || !swept(across, to, from, to)) return List.of();

        ArrayList<Vec3> points = new ArrayList<>();
        points.add(raised);
        if (!across.equals(raised) && !across.equals(to)) points.add(across);
        points.add(to);
        return List.copyOf(points);
    }

    /**
     * Starts at the waypoint nearest the current position and rechecks each remaining segment by
     * its traversal type. Climbs are checked fully, jumps only at their landing, and walks by
     * sweep. The final waypoint must still be standable.
     */
    public boolean valid(NavigationRoute route, Vec3 position) {
        List<Vec3> points = route.waypoints();
        int nearest = 0;
        for (int i = 1; i < points.size(); i++) {
            if (position.distanceToSqr(points.get(i)) < position.distanceToSqr(points.get(nearest))) {
                nearest = i;
            }
        }
        for (int i = nearest; i < points.size() - 1; i++) {
            TraversalType traversal = route.segments().get(i);
            if (traversal == TraversalType.CLIMB) {
                if (!climbSegment(points.get(i), points.get(i + 1))) return false;
            } else if (traversal == TraversalType.JUMP) {
                if (!clear(body(points.get(i + 1)))) return false;
            } else {
                // A walk point needs ground under it only when it is no higher than both
                // neighbours, because the raised corners that walk emits are in the air.
                double previousY = points.get(Math.max(0, i - 1)).y;
                if (points.get(i).y <= previousY && points.get(i).y <= points.get(i + 1).y
                        && !standing(points.get(i))) return false;
                if (!swept(points.get(i), points.get(i + 1), points.get(i), points.get(i + 1))) return false;
            }
        }
        return standing(points.getLast());
    }
}
