/*
 * Defines the forger's registration override and the mimic's kill. The forger picks another living
 * player plus a Good role from the session's possible roles. That choice is recorded as an
 * override of the player's INFORMATION registration for the current round. The mimic reuses the
 * standard night lethal ability.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.registration.AppliedRegistrationOverride;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationPurpose;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;

/** Registration identity interventions. */
public final class RegistrationIdentityAbilities {
  private RegistrationIdentityAbilities() {
  }

  public static void registerForger() {
    AbilityBuilders.requiredNightAction("forger_choose",
        (context, target) -> target instanceof AbilityTarget.PlayerRoleGuessTarget selected
            && TargetRules.OTHER_LIVING_PLAYER.valid(context,
                new AbilityTarget.PlayerTarget(selected.player()))
            && context.session().possibleRoleIds().contains(selected.roleId())
            && context.session().content().role(selected.roleId()).team() == Team.GOOD,
        new TargetSpec(TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false),
        context -> new TargetSpec(TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false)
            .withAllowedRoles(context.session().possibleRoleIds().stream()
                .filter(id -> context.session().content().role(id).team() == Team.GOOD)
                .collect(Collectors.toSet())),
        AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
        ResolutionStep.INFORMATION_MODIFIERS, (context, intent, out) -> {
          AbilityTarget.PlayerRoleGuessTarget choice =
              (AbilityTarget.PlayerRoleGuessTarget) intent.target();
          // Registration takes the chosen role's id, team and archetype.
          RoleDefinition role = context.session().content().role(choice.roleId());
          out.causalFact(new AppliedRegistrationOverride(intent.actorId(),
              choice.player(), "forger_choose", new RegistrationIdentity(
                  role.id(), role.team(), role.archetype()),
              RegistrationPurpose.INFORMATION, context.session().round(),
              context.session().round(), 100, null));
          return true;
        });
  }

  public static void registerMimicAttack() {
    AbilityBuilders.standardNightLethal("mimic_kill");
  }
}
