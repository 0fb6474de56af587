/*
 * Immutable three-tier chunk plan. ordered() lists the initial keys, then the phase keys, then the
 * background keys, with each group sorted ascending.
 */
package net.dornerex.veiled.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Match chunks grouped into initial, phase and background sets. */
public record MatchChunkPlan(
    Set<Long> initialPositions, Set<Long> phasePositions, Set<Long> background) {
  /**
   * Set.copyOf detaches the plan from the caller's sets and rejects null elements.
   */
  public MatchChunkPlan {
    initialPositions = Set.copyOf(initialPositions);
    phasePositions = Set.copyOf(phasePositions);
    background = Set.copyOf(background);
  }

  public List<Long> ordered() {
    var ordered = new ArrayList<Long>();
    for (var group : List.of(initialPositions, phasePositions, background)) {
      // For example, initial {9, 3} and phase {1} give [3, 9, 1]. A key present in two groups
      // appears twice.
      group.stream().sorted().forEach(ordered::add);
    }
    return List.copyOf(ordered);
  }
}
