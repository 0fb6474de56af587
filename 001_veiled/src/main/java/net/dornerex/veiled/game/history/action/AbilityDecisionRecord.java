/*
 * Records, as a history fact, an actor's choice to use or pass on one ability instance, with its
 * target, trigger and execution id.
 */
package net.dornerex.veiled.game.history.action;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

public record AbilityDecisionRecord(
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    DecisionKind kind,
    AbilityTarget target,
    AbilityTrigger trigger,
    ActionExecutionId executionId) implements HistoryFact {

  public AbilityDecisionRecord(
      UUID actor,
      UUID abilityInstanceId,
      String abilityId,
      DecisionKind kind,
      AbilityTarget target,
      AbilityTrigger trigger) {
    // No execution id is attached here, so the record carries null in that component.
    this(actor, abilityInstanceId, abilityId, kind, target, trigger, null);
  }

  public AbilityDecisionRecord(
      UUID actor,
      UUID abilityInstanceId,
      String abilityId,
      DecisionKind kind,
      AbilityTarget target) {
    // Defaults the trigger to active night, then chains on to the null execution id.
    this(actor, abilityInstanceId, abilityId, kind, target, AbilityTrigger.ACTIVE_NIGHT);
  }

  public enum DecisionKind {
    SELECTED,
    PASSED
  }
}
