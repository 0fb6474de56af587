/*
 * Shortens a route by replacing runs of walking legs with one straight leg wherever a
 * caller-supplied validator accepts the direct line. From each kept point it greedily extends to
 * farther points until a check fails, then continues from the farthest accepted point. Work is
 * bounded by a maximum shortcut length and a per-call budget of validator checks. Timing and
 * counts go to the shared performance registry.
 */
package net.dornerex.veiled.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.minecraft.world.phys.Vec3;

public final class NavigationRouteSmoother {
    private static final double MAX_SHORTCUT_DISTANCE = 8;
    private static final int MAX_CHECKS = 256;

    public NavigationRoute smooth(NavigationRoute route, BiPredicate<Vec3, Vec3> validator) {
        Objects.requireNonNull(validator);
        List<Vec3> points = route.waypoints();
        // Two or fewer points have nothing to skip, so the route is returned unchanged.
        if (points.size() <= 2) {
            return route;
        }
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.NAVIGATION_SMOOTHING)) {
            ArrayList<Vec3> output = new ArrayList<>();
            ArrayList<TraversalType> segments = new ArrayList<>();
            int checks = 0;
            output.add(points.getFirst());
            for (int current = 0; current < points.size() - 1; ) {
                int next = current + 1;
                // Once 256 validator calls are spent, the inner loop no longer runs, and every
                // remaining leg is copied as is.
                for (int candidate = next + 1;
                     candidate < points.size() && checks < MAX_CHECKS;
                     candidate++) {
                    boolean walking = true;
                    // A shortcut may only span walking legs, so a leg of any other traversal type
                    // ends the extension and keeps its own type.
                    for (int segment = current; segment < candidate; segment++) {
                        if (route.segments().get(segment) != TraversalType.WALK) {
                            walking = false;
                            break;
                        }
                    }
                    // A shortcut longer than 8 also ends the extension, and the first failure
                    // stops it; farther points are not tried even if they would pass.
                    if (!walking || points.get(current).distanceTo(points.get(candidate)) > MAX_SHORTCUT_DISTANCE) {
                        break;
                    }
                    checks++;
                    PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_SMOOTHING_CHECKS, 1);
                    if (!validator.test(points.get(current), points.get(candidate))) {
                        break;
                    }
                    next = candidate;
                }
                // A single kept leg keeps its original type, while a merged leg is always walking;
                // for example, with points 0 to 4 all walking, if the validator passes 0 to 2 and
                // fails 0 to 3, the output keeps 0 and 2 and continues from 2.
                segments.add(next == current + 1 ? route.segments().get(current) : TraversalType.WALK);
                output.add(points.get(next));
                current = next;
            }
            // Records how many points were removed.
            PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_DIAGONAL_EDGES, Math.max(0, points.size() - output.size()));
            return new NavigationRoute(output, segments);
        }
    }
}
