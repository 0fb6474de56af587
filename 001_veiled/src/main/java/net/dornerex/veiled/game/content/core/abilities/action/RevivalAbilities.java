/*
 * Defines the professor's revive: one use that never resets, unavailable on the first night,
 * targeting a dead player and locked to resolve after lethal effects. The revive happens only if
 * the target registers as a Villager archetype.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.CoreActionPolicies;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.ReviveEffect;

/** Professor revival behaviour. */
public final class RevivalAbilities {
  private RevivalAbilities() {
  }

  public static void registerProfessor() {
    AbilityBuilders.nightAction("professor_revive", TargetRules.DEAD_PLAYER,
        TargetSpec.player(TargetLifeRequirement.DEAD, false),
        AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.NEVER,
        CoreActionPolicies.LOCKED_POST_LETHAL, (context, intent, out) -> {
          UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
          // The test uses the target's resolved registration, not its stored role, so registration
          // overrides can change the outcome.
          if (context.registration().resolve(target).archetype() == RoleArchetype.VILLAGER) {
            out.revive(new ReviveEffect(intent.actorId(), target));
          }
          // Returns true even when the target does not register as a Villager and no revive is
          // added.
          return true;
        });
  }
}
