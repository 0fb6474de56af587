/*
 * Registers abilities tied to nominations, executions and death batches. Heretic names a possible
 * non-bad role in public and commits a bad-team win tied to that role's execution registration.
 * Prosecutor is shown a target read from session memory at start, and gains an execution win when
 * the owner nominates that target. Hitman progress records completed contract roles in session
 * memory after each death batch. Martyr and demagogue record execution-based qualification in the
 * owner's role memory. Session memory entries (PROSECUTOR_TARGET, HITMAN_CONTRACT) must be filled
 * elsewhere before these abilities read them.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.DemagogueProgress;
import net.dornerex.veiled.game.content.core.roles.state.HitmanContract;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PlayerNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionRegistrationWinCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionWinCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.memory.MatchMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.effect.CommittedEffectExpiry;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class NominationExecutionAbilities {
  private NominationExecutionAbilities() {}

  public static void registerHeretic() {
    // A target is valid only if it is a role target, its role id is among the session's possible
    // roles, and that role's team is not BAD.
    AbilityBuilders.dayAction("heretic_name_role", (context, target) ->
            target instanceof AbilityTarget.RoleTarget role
                && context.session().possibleRoleIds().contains(role.roleId())
                && context.session().content().role(role.roleId()).team() != Team.BAD,
        new TargetSpec(TargetInputKind.ROLE, 0, 0, false, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.NEVER,
        ActionVisibility.PUBLIC, (context, intent, effects) -> {
          // The commitment is keyed on the named role id, awards Team.BAD at ROLE_OVERRIDE
          // priority, and expires when the owner dies.
          effects.executionRegistrationWin(new ExecutionRegistrationWinCommitment(
              ((AbilityTarget.RoleTarget) intent.target()).roleId(), Team.BAD,
              WinPriority.ROLE_OVERRIDE, "heretic_execution", "win.veiled.heretic_execution",
              CommittedEffectExpiry.OWNER_DEATH));
          // The last argument is a translation key built from the role id. For example, role id
          // "x" gives "role.veiled.x.name".
          effects.publicNotice(new PublicNoticeEffect("splash.veiled.heretic.title",
              "splash.veiled.heretic.subtitle", "role.veiled." + ((AbilityTarget.RoleTarget) intent.target()).roleId()
              + ".name"));
          return true;
        });
  }

  private static void registerProsecutorInfo() {
    AbilityBuilders.startInfo("prosecutor_target", (context, intent, effects) -> {
      // This requires PROSECUTOR_TARGET to be set in session memory before start info runs. If it
      // is absent, orElseThrow fails, and the stored value is cast to UUID.
      UUID target = (UUID) context.session().memory().get(CoreMemoryKeys.PROSECUTOR_TARGET).orElseThrow();
      effects.observe(prosecutorObservation(intent.actorId(), target));
      return true;
    });
  }

  /**
   * This is public so that other code can build the same observation. It reveals the target player
   * as a fixed value, with no subject, under the ALIVE_ONLY recipient policy.
   */
  public static ObservationRequest prosecutorObservation(UUID owner, UUID target) {
    return ObservationRequest.fixed(owner, InformationSubject.none(), ObservationType.CUSTOM,
        InformationValue.player(target), InformationRecipientPolicy.ALIVE_ONLY);
  }

  public static void registerProsecutor() {
    registerProsecutorInfo();
    // This fires only when the owner is the nominator and the nominee equals the stored prosecutor
    // target. If no target is stored, the filter is empty and the trigger does not fire.
    AbilityBuilders.eventTrigger("prosecutor_bind_nomination", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) ->
            event instanceof GameEvent.PlayerNominated nomination
                && nomination.nominator().equals(owner.id())
                && session.memory().get(CoreMemoryKeys.PROSECUTOR_TARGET)
                .filter(nomination.nominee()::equals).isPresent(),
        OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, DysfunctionPolicy.NO_EFFECT,
        (context, intent, effects) -> {
          GameEvent.PlayerNominated nomination = (GameEvent.PlayerNominated) context.event();
          // The win is tied to both this nominee and this specific nomination id, so it is bound
          // to this nomination rather than to the nominee in general.
          effects.executionWin(new ExecutionWinCommitment(nomination.nominee(), nomination.nominationId(),
              Integer.MAX_VALUE, Team.BAD, WinPriority.ROLE_OVERRIDE, "prosecutor_execution",
              "win.veiled.prosecutor_execution"));
          return true;
        });
  }

  public static void registerHitmanProgress() {
    // This runs on every death batch, whether the hitman is alive or dead. It returns early when
    // there is no contract in session memory.
    AbilityBuilders.eventTrigger("hitman_progress", AbilityTrigger.ON_DEATH_BATCH, EventRules.ANY,
        OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED,
        (context, intent, effects) -> {
          GameEvent.DeathsFinalized batch = (GameEvent.DeathsFinalized) context.event();
          HitmanContract contract = context.session().memory().get(CoreMemoryKeys.HITMAN_CONTRACT).orElse(null);
          if (contract == null) return true;
          // Completed roles are copied into a new set, so the contract stored in memory is not
          // changed here. Because it is a set, a target role that dies twice is counted once.
          Set<String> completed = new LinkedHashSet<>(contract.completedRoleIds());
          for (DeathRecord death : batch.deaths()) {
            // A death with no victim role snapshot cannot be matched against the target roles, so
            // it is skipped.
            if (death.victimRole() == null) continue;
            String roleId = death.victimRole().roleId();
            if (contract.targetRoleIds().contains(roleId)) completed.add(roleId);
          }
          // Example: targets {a, b}, completed {a}, and a batch that kills a role-a player again.
          // The set is unchanged, so nothing is written and no notice is sent.
          if (completed.equals(contract.completedRoleIds())) return true;
          // The new progress goes through a merge with HitmanContract::mergeProgress rather than a
          // plain set, so combining it with any other pending change is left to that function.
          effects.matchMemory(new MatchMemoryEffect.Merge<>(CoreMemoryKeys.HITMAN_CONTRACT,
              new HitmanContract(contract.targetRoleIds(), completed), HitmanContract::mergeProgress));
          // When the setting is on, only the first living player whose role id is "hitman" gets
          // the notice. A dead hitman gets nothing.
          if (context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS)) {
            context.session().players().stream().filter(GamePlayer::alive)
                .filter(player -> player.role().definition().id().equals("hitman"))
                .findFirst().ifPresent(player -> effects.notice(new PlayerNoticeEffect(
                    player.id(), "feedback.veiled.hitman.progress")));
          }
          return true;
        });
  }

  public static void registerMartyr() {
    // This qualifies only the owner's own execution, in a round at or after MARTYR_START_DAY.
    // Example: with start day 2, an execution in round 1 does not qualify.
    AbilityBuilders.eventTrigger("martyr_execution_qualify", AbilityTrigger.ON_EXECUTION, (session, owner, ability, event) ->
            event instanceof GameEvent.PlayerExecuted executed
                && executed.player().equals(owner.id())
                && executed.execution().round() >= session.matchParameters().roleRules()
                .get(CoreRoleRuleSettings.MARTYR_START_DAY),
        OwnerLifePolicy.ALIVE_OR_DEAD, 1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED,
        (context, intent, effects) -> {
          effects.roleMemory(new RoleMemoryEffect.Set<>(
              intent.actorId(), CoreMemoryKeys.MARTYR_EXECUTION_QUALIFIED, true));
          return true;
        });
  }

  public static void registerDemagogue() {
    AbilityBuilders.eventTrigger("demagogue_execution_qualify", AbilityTrigger.ON_EXECUTION, (session, owner, ability, event) -> {
      // An execution with no nomination id never counts toward demagogue progress.
      if (!(event instanceof GameEvent.PlayerExecuted executed) || executed.execution().nominationId() == null) return false;
      // The nomination is looked up in the ledger. It qualifies only if the owner made it, and a
      // missing ledger entry counts as false.
      return session.ledger().nomination(executed.execution().nominationId())
          .map(nomination -> nomination.nominator().equals(owner.id())).orElse(false);
    }, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED,
        (context, intent, effects) -> {
          GameEvent.PlayerExecuted executed = (GameEvent.PlayerExecuted) context.event();
          GamePlayer owner = context.session().player(intent.actorId());
          // Progress starts empty when nothing is stored, and each qualifying execution adds the
          // executed player through with().
          DemagogueProgress progress = owner.role().memory().getOrDefault(
              CoreMemoryKeys.DEMAGOGUE_PROGRESS, DemagogueProgress.empty());
          effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.DEMAGOGUE_PROGRESS,
              progress.with(executed.player())));
          return true;
        });
  }
}
