/*
 * Holds three groups of chunk positions packed as longs, copied into unmodifiable sets on
 * construction, and lists them in load order.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record MatchChunkPlan(
        Set<Long> initialPositions,
        Set<Long> phasePositions,
        Set<Long> background) {
    public MatchChunkPlan {
        initialPositions = Set.copyOf(initialPositions);
        phasePositions = Set.copyOf(phasePositions);
        background = Set.copyOf(background);
    }

    /**
     * Puts initial positions first, then phase positions, then background, each group sorted
     * ascending; for example initial {5,2}, phase {9} and background {1} give [2,5,9,1], and a
     * position found in two groups appears twice.
     */
    public List<Long> ordered() {
        ArrayList<Long> result = new ArrayList<>();
        for (Set<Long> group : List.of(initialPositions, phasePositions, background)) {
            group.stream().sorted().forEach(result::add);
        }
        return List.copyOf(result);
    }
}
