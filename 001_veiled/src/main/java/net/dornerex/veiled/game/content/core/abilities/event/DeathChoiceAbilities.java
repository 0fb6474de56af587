/*
 * Registers two abilities triggered by the owner's own death. One passes a farmer role to a random
 * good survivor after a night death. The other lets the dying owner name a living player and gives
 * the evil team a win claim when that player registers as evil. Both resolvers return true whether
 * or not they emit an effect.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class DeathChoiceAbilities {
  private DeathChoiceAbilities() {}

  public static void registerFarmer() {
    // Fires only for the owner's own death with logical phase NIGHT_RESOLUTION, once and never
    // reset; deaths in other phases do not trigger it.
    AbilityBuilders.eventTrigger("farmer_succession", AbilityTrigger.ON_DEATH,
        (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied death
            && (death.player().equals(owner.id())
                && death.death().logicalPhase() == MatchPhase.NIGHT_RESOLUTION),
        OwnerLifePolicy.ON_DEATH_ONLY, 1, UseResetPolicy.NEVER,
        (context, intent, out) -> {
          // Candidates are living players other than the owner whose effective team is GOOD, in
          // seat order; the session random picks one.
          List<GamePlayer> candidates = context.session().playersBySeat().stream().filter(GamePlayer::alive)
              .filter(player -> !player.id().equals(intent.actorId()) && player.effectiveTeam() == Team.GOOD).toList();
          // With no good survivor nothing is transformed, yet the resolver still returns true.
          if (!candidates.isEmpty()) {
            // The transform runs from the dead owner to the picked player with role id farmer.
            out.transform(new RoleTransformEffect(intent.actorId(), context.session().random().choose(candidates).id(), "farmer"));
          }
          return true;
        });
  }

  public static void registerKlutz() {
    // A deferred, required choice made through a private prompt with a public result. On timeout a
    // random valid living player is picked or the choice is skipped, and a dysfunctional owner
    // causes no effect.
    AbilityBuilders.eventTrigger("klutz_choice", AbilityTrigger.ON_DEATH,
        EventRules.OWNER_DEATH, TargetRules.OTHER_LIVING_PLAYER,
        TargetSpec.publicPlayer(
            net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement.LIVING, false),
        ActionPolicy.triggered(ResolutionStep.DEATH_EFFECTS, OwnerLifePolicy.ON_DEATH_ONLY)
            .withTargetValidation(TargetValidationPolicy.SELECTION_ONLY),
        TriggerInteraction.DEFERRED, PromptVisibility.PRIVATE, ActionVisibility.PUBLIC,
        ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.RANDOM_VALID_PLAYER_OR_SKIP,
        net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy.NO_EFFECT,
        (context, intent, out) -> {
          // The resolver reads the choice as a single PlayerTarget.
          UUID target = ((net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget.PlayerTarget) intent.target()).playerId();
          // Judges by the team the target registers as through the registration resolver, not by
          // its effective team, so registration alone decides whether the claim is made.
          boolean evil = context.registration().resolve(target).team() == Team.BAD;
          if (evil) {
            // Emits a BAD win claim at ROLE_OVERRIDE priority, attributed to the owner's
            // historical identity; choosing a player who does not register as BAD emits nothing.
            out.causalFact(new WinClaim(Team.BAD, WinPriority.ROLE_OVERRIDE, "klutz_chose_evil", "win.veiled.klutz.chose_evil",
                intent.actorId(), "klutz", HistoricalIdentity.from(context.session().player(intent.actorId()))));
          }
          return true;
        });
  }
}
