/*
 * Registers four event-triggered abilities tied to executions, deaths and nominations. Two apply
 * POISONED with a lifetime ending at the end of the next round's day: one hits every other living
 * player when an ACCOMPLICE is executed, the other one random living player when the owner dies.
 * The other two react to nominations by committing an execution win for the BAD team at
 * ROLE_OVERRIDE priority, keyed to a player, the nomination id and the current round.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionWinCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class ExecutionDeathAbilities {
  private ExecutionDeathAbilities() {}

  public static void registerMourner() {
    // Fires on any execution whose executed role is present and has ACCOMPLICE archetype, whether
    // the owner is alive or dead; the null check keeps executions without a recorded role away
    // from the archetype lookup.
    AbilityBuilders.eventTrigger("mourner_poison", AbilityTrigger.ON_EXECUTION,
        (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed
            && executed.execution().executedRole() != null
            && executed.execution().executedRole().archetype() == RoleArchetype.ACCOMPLICE,
        OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER,
        (context, intent, out) -> {
          // Walks seat order and poisons every living player except the owner, one application
          // each.
          for (GamePlayer player : context.session().playersBySeat()) {
            if (player.alive() && !player.id().equals(intent.actorId())) {
              // EndOfDay(round + 1) carries the poison through the following day: an execution in
              // round 3 poisons until the end of round 4's day.
              out.status(new StatusApplication(intent.actorId(), player.id(), CoreStatuses.POISONED, 1,
                  new StatusLifetime.EndOfDay(context.session().round() + 1)));
            }
          }
          return true;
        });
  }

  public static void registerBeloved() {
    AbilityBuilders.eventTrigger("beloved_poison", AbilityTrigger.ON_DEATH, EventRules.OWNER_DEATH,
        OwnerLifePolicy.ON_DEATH_ONLY, -1, UseResetPolicy.NEVER,
        (context, intent, out) -> {
          // Picks from every living player in seat order; with nobody alive no status is applied
          // and the resolver still returns true.
          List<UUID> living = context.session().playersBySeat().stream().filter(player -> player.alive()).map(GamePlayer::id).toList();
          if (!living.isEmpty()) {
            out.status(new StatusApplication(intent.actorId(), context.session().random().choose(living), CoreStatuses.POISONED, 1,
                new StatusLifetime.EndOfDay(context.session().round() + 1)));
          }
          return true;
        });
  }

  public static void registerFearmonger() {
    // Fires only when the owner nominates a player carrying a FEARMONGER_MARK whose source is this
    // owner; marks from any other source do not match the lookup.
    AbilityBuilders.eventTrigger("fearmonger_bind_nomination", AbilityTrigger.ON_NOMINATION,
        (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination
            && nomination.nominator().equals(owner.id())
            && session.statuses().find(session.player(nomination.nominee()), CoreStatuses.FEARMONGER_MARK, owner.id()).isPresent(),
        OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER,
        DysfunctionPolicy.NO_EFFECT,
        (context, intent, out) -> {
          // The trigger condition admits only PlayerNominated events, so this cast matches.
          GameEvent.PlayerNominated nomination = (GameEvent.PlayerNominated) context.event();
          // Binds the commitment to the nominee and this nomination id, so it concerns this one
          // nomination and not the nominee in general.
          out.executionWin(new ExecutionWinCommitment(nomination.nominee(), nomination.nominationId(), context.session().round(),
              Team.BAD, WinPriority.ROLE_OVERRIDE, "fearmonger_execution", "win.veiled.fearmonger.execution"));
          return true;
        });
  }

  public static void registerGoblin() {
    // Fires when the owner is the nominee; the prompt is private and optional, so the owner
    // decides whether to commit, and no target is taken.
    AbilityBuilders.eventTrigger("goblin_activate", AbilityTrigger.ON_NOMINATION,
        (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination
            && nomination.nominee().equals(owner.id()),
        TargetRules.NONE, net.dornerex.veiled.game.mechanics.ability.target.TargetSpec.none(),
        OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.PROMPTED, PromptVisibility.PRIVATE, net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility.PRIVATE, ChoiceRequirement.OPTIONAL,
        net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy.NO_EFFECT,
        (context, intent, out) -> {
          GameEvent.PlayerNominated nomination = (GameEvent.PlayerNominated) context.event();
          // Names the owner as the player whose execution on this nomination carries the BAD win
          // commitment.
          out.executionWin(new ExecutionWinCommitment(intent.actorId(), nomination.nominationId(), context.session().round(),
              Team.BAD, WinPriority.ROLE_OVERRIDE, "goblin_execution", "win.veiled.goblin.execution"));
          return true;
        });
  }
}
