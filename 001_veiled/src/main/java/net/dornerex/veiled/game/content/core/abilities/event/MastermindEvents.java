/*
 * Registers three event-triggered abilities that together place and later lift a hold on the good
 * team's "standard_good_no_instigator" win. The activation trigger fires when an
 * instigator-archetype player is executed and that execution would otherwise give good that win.
 * It stores the activation round and the execution's death batch id in the owner's role memory and
 * emits an ACTIVATED suppression fact. The follow-up trigger flags any execution in the next
 * round. At the end of that round's meeting, the clear trigger emits a CLEARED fact and removes
 * all three memory keys, but only if no such execution was flagged.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import java.util.Set;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.outcome.WinSuppressionRecord;
import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;
import net.dornerex.veiled.game.mechanics.event.GameEvent;

public final class MastermindEvents {
  private MastermindEvents() {}

  public static void register() {
    // The win conditions are evaluated while ignoring "mastermind_hold", so activation happens
    // only if good would win by "standard_good_no_instigator" without this hold. The empty
    // activation-round check stops a second activation until the clear trigger removes that key.
    AbilityBuilders.eventTrigger("mastermind_activate", AbilityTrigger.ON_EXECUTION,
        (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed
            && owner.alive()
            && owner.role().memory().get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND).isEmpty()
            && executed.execution().executedRole().archetype() == RoleArchetype.INSTIGATOR
            && session.winConditions().evaluateIgnoringSuppressions(Set.of("mastermind_hold"))
                .filter(outcome -> outcome.winningTeam() == Team.GOOD)
                .filter(outcome -> outcome.ruleId().equals("standard_good_no_instigator"))
                .isPresent(),
        OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, (context, intent, out) -> {
          // This cast cannot fail, because the trigger condition already required a PlayerExecuted
          // event.
          GameEvent.PlayerExecuted executedEvent = (GameEvent.PlayerExecuted) context.event();
          ExecutionRecord execution = executedEvent.execution();
          out.roleMemory(new RoleMemoryEffect.Set<>(
              intent.actorId(), CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND, context.session().round()));
          // The batch id is stored so that the CLEARED fact can later name the same execution that
          // the ACTIVATED fact named.
          out.roleMemory(new RoleMemoryEffect.Set<>(
              intent.actorId(), CoreMemoryKeys.MASTERMIND_TRIGGER_EXECUTION, execution.deathBatchId()));
          suppressionFact(context, intent, out, WinSuppressionRecord.State.ACTIVATED, execution.deathBatchId());
          return true;
        });

    AbilityBuilders.eventTrigger("mastermind_followup_execution",
        AbilityTrigger.ON_EXECUTION, EventRules.ANY, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER,
        (context, intent, out) -> {
          // This runs on every execution, even if the owner is dead. Example: after activation in
          // round 3, an execution in round 4 sets the flag. The activating execution itself is in
          // round 3, so it can never match.
          var activated = context.player(intent.actorId()).role().memory()
              .get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND);
          if (activated.isPresent() && context.session().round() == activated.get() + 1) {
            out.roleMemory(new RoleMemoryEffect.Set<>(
                intent.actorId(), CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED, true));
          }
          return true;
        });

    AbilityBuilders.eventTrigger("mastermind_clear", AbilityTrigger.ON_MEETING_END,
        EventRules.ANY, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, out) -> {
          RuntimeMemory memory = context.player(intent.actorId()).role().memory();
          var activated = memory.get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND);
          // The hold is lifted only if no execution happened in the round after activation.
          if (activated.isEmpty() || context.session().round() != activated.get() + 1
              || memory.getOrDefault(CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED, false)) return true;
          // Example: activation in round 3, the meeting ends in round 4, and no flag is set, so
          // the CLEARED fact carries the stored batch id, or null if that key is absent.
          suppressionFact(
              context, intent, out, WinSuppressionRecord.State.CLEARED,
              memory.get(CoreMemoryKeys.MASTERMIND_TRIGGER_EXECUTION).orElse(null));
          // Removing all three keys resets the state, so the activation check's empty-round test
          // can pass again later.
          out.roleMemory(new RoleMemoryEffect.Remove(intent.actorId(), CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND));
          out.roleMemory(new RoleMemoryEffect.Remove(intent.actorId(), CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED));
          out.roleMemory(new RoleMemoryEffect.Remove(intent.actorId(), CoreMemoryKeys.MASTERMIND_TRIGGER_EXECUTION));
          return true;
        });
  }

  /**
   * Both activation and clearing use this builder, so the two facts share the hold id
   * "mastermind_hold" and the suppressed rule set. The batch id is null when the clear trigger
   * found none stored.
   */
  private static void suppressionFact(
      ResolutionContext context, AbilityIntent intent, ResolutionAccumulator out,
      WinSuppressionRecord.State state, Long batch) {
    out.causalFact(new WinSuppressionRecord(context.session().round(), intent.actorId(), "mastermind",
        "mastermind_hold", Set.of("standard_good_no_instigator"), state, batch));
  }
}
