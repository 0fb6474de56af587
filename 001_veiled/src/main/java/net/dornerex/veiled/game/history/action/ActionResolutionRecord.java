/*
 * Records how one action execution resolved, tying its selection round and phase to a status and
 * the ids of committed effect facts.
 */
package net.dornerex.veiled.game.history.action;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.session.state.MatchPhase;

public record ActionResolutionRecord(
    ActionExecutionId executionId,
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    int selectedRound,
    MatchPhase selectedPhase,
    ActionResolutionStatus status,
    List<Long> committedEffectFactIds) implements HistoryFact {

  public ActionResolutionRecord {
    // Copied into an immutable list.
    committedEffectFactIds = List.copyOf(committedEffectFactIds);
  }
}
