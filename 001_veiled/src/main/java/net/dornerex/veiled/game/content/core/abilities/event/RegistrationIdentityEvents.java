/*
 * Registers a death-batch trigger for the mimic. Among the deaths in a batch that its own
 * "mimic_kill" ability caused, it finds the victim with the lowest seat index. It then emits a
 * registration override, for information purposes, that makes the mimic register as that victim's
 * role, team and archetype.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import java.util.Comparator;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.knowledge.information.registration.AppliedRegistrationOverride;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationPurpose;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.event.GameEvent;

public final class RegistrationIdentityEvents {
  private RegistrationIdentityEvents() {}

  public static void registerMimicDisguise() {
    AbilityBuilders.eventTrigger("mimic_disguise", AbilityTrigger.ON_DEATH_BATCH,
        EventRules.ANY, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, out) -> {
          // Events other than DeathsFinalized return false and are not handled.
          if (!(context.event() instanceof GameEvent.DeathsFinalized batch)) return false;
          // Takes on the identity of the lowest-seated victim killed by this mimic.
          var kill = batch.deaths().stream()
              .filter(death -> death.victimRole() != null)
              .filter(death -> death.sources().stream().anyMatch(source ->
                  source.actor().equals(intent.actorId())
                      && source.abilityId().equals("mimic_kill")))
              .min(Comparator.comparingInt(death -> context.session().player(death.victim()).seatIndex()));
          // A batch that holds no victim of this mimic's "mimic_kill" produces no override, yet
          // still returns true.
          if (kill.isEmpty()) return true;
          RoleSnapshot role = kill.get().victimRole();
          // The override names the mimic as both its source and its subject. It starts in the
          // current round and is stamped with the mimic's current role generation.
          out.causalFact(new AppliedRegistrationOverride(
              intent.actorId(), intent.actorId(), "mimic_disguise",
              new RegistrationIdentity(role.roleId(), role.team(), role.archetype()),
              RegistrationPurpose.INFORMATION, context.session().round(), Integer.MAX_VALUE, 50,
              context.player(intent.actorId()).roleGeneration()));
          return true;
        });
  }
}
