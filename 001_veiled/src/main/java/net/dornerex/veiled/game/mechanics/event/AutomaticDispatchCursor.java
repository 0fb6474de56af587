/*
 * Lets a caller drive automatic ability resolution in increments: hasNext reports remaining work,
 * advance spends a work budget and returns false while unfinished, and step makes one advance with
 * a practically unlimited budget, throwing if even that cannot finish.
 */
package net.dornerex.veiled.game.mechanics.event;

import java.util.List;

import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;

public interface AutomaticDispatchCursor {
  boolean hasNext();

  boolean evaluating();

  boolean advance(ResolutionWorkBudget budget);

  void cancel();

  default void step() {
    if (
      !advance(new ResolutionWorkBudget(Long.MAX_VALUE))
    ) throw new IllegalStateException(
      "Automatic dispatch did not finish"
    );
  }

  List<AbilityResolution> completedResults();

  default List<AbilityResolution> evaluatedResults() {
    return completedResults();
  }

  String position();
}
