/*
 * Shortens a route by replacing runs of walking waypoints with straight shortcuts that the
 * validator accepts. From each kept point it extends greedily to later points while every segment
 * in between is WALK, the straight distance is at most 8 and the validator passes, stopping at the
 * first failure. Validator calls are capped at 256 per route, and after that the remaining points
 * are kept as they are.
 */
package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.minecraft.world.phys.Vec3;

public final class NavigationRouteSmoother {

    private static final double MAX_SHORTCUT_DISTANCE = 8.0;
    private static final int MAX_CHECKS = 256;

    public NavigationRoute smooth(
            NavigationRoute route,
            BiPredicate<Vec3, Vec3> validator
    ) {
        Objects.requireNonNull(validator);
        List<Vec3> points = route.waypoints();
        // With two or fewer points there is nothing to skip.
        if (points.size() <= 2)
            return route;
        try (
                var ignored = PerformanceTimer.start(PerformanceStage.NAVIGATION_SMOOTHING)
        ) {
            ArrayList<Vec3> output = new ArrayList<>();
            ArrayList<TraversalType> segments = new ArrayList<>();
            int checks = 0;
            output.add(points.getFirst());
            for (int current = 0; current < points.size() - 1; ) {
                int next = current + 1;
                // The label lets a non-WALK segment found in the inner loop end the whole
                // candidate search; a plain break would only leave the inner loop.
                search:
                for (int candidate = next + 1; candidate < points.size() && checks < MAX_CHECKS; candidate++) {
                    for (int segment = current; segment < candidate; segment++) {
                        if (route.segments().get(segment) != TraversalType.WALK) {
                            break search;
                        }
                    }
                    if (points.get(current).distanceTo(points.get(candidate)) <= MAX_SHORTCUT_DISTANCE) {
                        checks++;
                        PerformanceRegistry.shared.add(PerformanceCounter.NAVIGATION_SMOOTHING_CHECKS, 1);
                        if (!validator.test(points.get(current), points.get(candidate)))
                            break;
                        next = candidate;
                    } else {
                        break;
                    }
                }
                // A single step keeps its original type and a shortcut is marked WALK. Example: if
                // 0 to 2 validates but 0 to 3 fails, point 2 is kept and the loop continues from
                // 2.
                segments.add(next == current + 1 ? route.segments().get(current) : TraversalType.WALK);
                output.add(points.get(next));
                current = next;
            }
            // Records how many waypoints smoothing dropped.
            PerformanceRegistry.shared.add(
                    PerformanceCounter.NAVIGATION_DIAGONAL_EDGES,
                    Math.max(0, points.size() - output.size())
            );
            return new NavigationRoute(output, segments);
        }
    }
}
