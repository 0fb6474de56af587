/*
 * Records a grimoire opportunity offered to an actor: the mark projections shown, the targets it
 * may legally pick, and whether skipping is allowed.
 */
package net.dornerex.veiled.game.history.information;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireMark;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

public record GrimoireOpportunityRecord(
    int round,
    long tick,
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    List<GrimoireMark> projections,
    List<AbilityTarget> legalTargets,
    boolean maySkip) implements HistoryFact {

  public GrimoireOpportunityRecord {
    // Both lists are copied so the record stays immutable.
    projections = List.copyOf(projections);
    legalTargets = List.copyOf(legalTargets);
  }
}
