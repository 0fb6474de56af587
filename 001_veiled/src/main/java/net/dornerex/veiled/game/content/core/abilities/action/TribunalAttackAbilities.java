/*
 * Registers night and execution-triggered abilities whose victims depend on earlier play recorded
 * in the session ledger. tribunalSpec limits the tribunal kill to the living yes voters of the
 * round's last successful execution. The same method builds the prompt's target spec and the
 * resolver's recheck. The marionettist kill redirects onto a player taken from the picked player's
 * own night selections. The vendetta trigger stores one Retaliation fact per execution per owner,
 * and the tyrant ability is registered from SelectedAttackAbilities between them.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.session.state.GameSession;

public final class TribunalAttackAbilities {
  private TribunalAttackAbilities() {}

  /**
   * Builds the allowed targets by exclusion: every player who is not an eligible voter is
   * excluded. Eligible voters are the yes voters of the last successful execution in
   * selectedRound, minus the actor and minus anyone not alive before that night. Example: players
   * A, B, C, D, actor A, yes voters A, B, C with C dead before night gives voters [B] and excludes
   * A, C and D. With no execution or no eligible voter, nothing is excluded.
   */
  public static TargetSpec tribunalSpec(GameSession session, UUID actor, int selectedRound) {
    Optional<ExecutionRecord> execution = session.ledger().lastSuccessfulExecutionInRound(selectedRound);
    List<UUID> voters = execution
        .map(value -> SelectedRoleState.yesVoters(session, value).stream()
            .filter(id -> !id.equals(actor))
            .filter(id -> PublicInformationDomains.aliveBeforeNight(session, id, selectedRound))
            .toList())
        .orElse(List.of());
    // The empty check matters: excluding everyone outside an empty list would exclude every player
    // and leave no legal target, so an empty list falls back to an unrestricted player spec.
    return TargetSpec.player(true, false).withExcludedPlayers(voters.isEmpty() ? java.util.Set.of() : session.players().stream()
        .map(net.dornerex.veiled.game.participant.player.GamePlayer::id)
        .filter(id -> !voters.contains(id))
        .collect(java.util.stream.Collectors.toSet()));
  }

  public static void register() {
    // Tribunal kill is one required night use from the second night, reset each night, resolved in
    // the protection-and-lethal step; the lambda supplies the voter-restricted spec for the
    // current session round.
    AbilityBuilders.requiredNightAction(
        "tribunal_kill",
        TargetRules.OTHER_LIVING_PLAYER,
        TargetSpec.player(true, false),
        context -> tribunalSpec(context.session(), context.actor().id(), context.session().round()),
        AbilityAvailability.NOT_FIRST_NIGHT,
        1,
        UseResetPolicy.EACH_NIGHT,
        ResolutionStep.PROTECTION_AND_LETHAL,
        (context, intent, out) -> {
          UUID target = intent.target().explicitPlayers().getFirst();
          // Recomputes the spec for the selected round at resolution and returns false without any
          // lethal attempt when the target falls outside the voter set.
          if (tribunalSpec(context.session(), intent.actorId(), context.selectedRound()).excludedPlayers().contains(target)) return false;
          out.lethal(new LethalAttempt(intent.actorId(), target, "tribunal_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
          return true;
        });
    AbilityBuilders.requiredNightAction(
        "marionettist_kill",
        TargetRules.OTHER_LIVING_PLAYER,
        TargetSpec.player(true, false),
        AbilityAvailability.NOT_FIRST_NIGHT,
        1,
        UseResetPolicy.EACH_NIGHT,
        ResolutionStep.PROTECTION_AND_LETHAL,
        (context, intent, out) -> {
          // The picked player is not necessarily the victim; their own selections this round
          // decide who dies.
          UUID chosen = intent.target().explicitPlayers().getFirst();
          // Collects every player the chosen one explicitly selected with an ACTIVE_NIGHT ability
          // in the selected round, skipping decisions with no target and any self-selection.
          java.util.Set<UUID> selections = context.session().ledger().abilityDecisionsInRound(context.selectedRound()).stream()
              .filter(decision -> decision.actor().equals(chosen) && decision.trigger() == net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger.ACTIVE_NIGHT && decision.kind() == net.dornerex.veiled.game.history.action.AbilityDecisionRecord.DecisionKind.SELECTED && decision.target() != null)
              .flatMap(decision -> decision.target().explicitPlayers().stream())
              .filter(id -> !id.equals(chosen))
              .collect(java.util.stream.Collectors.toSet());
          // The victim is the first living selection in seat order; if the chosen player selected
          // nobody or all their selections are dead, the chosen player is attacked instead.
          // Example: B chose C and D, seat order puts D before C and both live, so D is attacked.
          UUID victim = context.session().playersBySeat().stream()
              .filter(player -> player.alive() && selections.contains(player.id()))
              .map(net.dornerex.veiled.game.participant.player.GamePlayer::id)
              .findFirst()
              .orElse(chosen);
          out.lethal(new LethalAttempt(intent.actorId(), victim, "marionettist_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
          return true;
        });
    SelectedAttackAbilities.registerTyrant();
    AbilityBuilders.eventTrigger(
        "vendetta_retaliation",
        net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger.ON_EXECUTION,
        (session, owner, ability, event) -> event instanceof net.dornerex.veiled.game.mechanics.event.GameEvent.PlayerExecuted executed
            && executed.executedRole().archetype() == net.dornerex.veiled.game.content.role.definition.RoleArchetype.ACCOMPLICE,
        net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy.ALIVE_OR_DEAD,
        -1,
        UseResetPolicy.NEVER,
        (context, intent, out) -> {
          // The trigger condition only admits PlayerExecuted events, so this cast matches.
          net.dornerex.veiled.game.mechanics.event.GameEvent.PlayerExecuted event = (net.dornerex.veiled.game.mechanics.event.GameEvent.PlayerExecuted) context.event();
          net.dornerex.veiled.game.history.life.ExecutionRecord execution = event.execution();
          // Joins death batch, executed player and nomination into one string, so repeated firings
          // for the same execution produce the same key.
          String key = execution.deathBatchId() + ":" + execution.player() + ":" + execution.nominationId();
          // If this owner already recorded a Retaliation with this key, returns true without
          // adding a second fact.
          if (context.session().selectedRoles().facts(net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState.Retaliation.class).stream()
              .anyMatch(previous -> previous.source().equals(intent.actorId()) && previous.executionId().equals(key))) return true;
          net.dornerex.veiled.game.participant.player.GamePlayer owner = context.player(intent.actorId());
          // Stores the execution's yes voters and the current round, with the owner's role id and
          // effective team under the ACCOMPLICE archetype as the source.
          out.causalFact(new net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState.Retaliation(
              intent.actorId(),
              key,
              net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState.yesVoters(context.session(), execution),
              context.session().round(),
              new LethalAttempt.SourceRole(owner.role().definition().id(), owner.effectiveTeam(), net.dornerex.veiled.game.content.role.definition.RoleArchetype.ACCOMPLICE)));
          return true;
        });
  }
}
