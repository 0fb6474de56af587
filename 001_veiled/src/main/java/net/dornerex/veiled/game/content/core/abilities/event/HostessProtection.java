/*
 * Each night while the owner lives, shields both living seat neighbours from evil night kills, but
 * only when both are on the good team.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.action.effect.life.ProtectionEffect;
import net.dornerex.veiled.game.mechanics.death.rules.LethalAttackScope;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class HostessProtection {
  private HostessProtection() {}

  public static void register() {
    AbilityBuilders.nightlyEvent(
        "hostess_protection",
        EventRules.ANY,
        ResolutionStep.PROTECTION_AND_LETHAL,
        OwnerLifePolicy.ALIVE_ONLY,
        (context, intent, out) -> {
          GamePlayer owner = context.session().player(intent.actorId());
          // Rechecks life at resolution; a dead owner gives no protection.
          if (!owner.alive()) return true;
          GamePlayer previous = context.session().seats().previousAlive(owner);
          GamePlayer next = context.session().seats().nextAlive(owner);
          // Stops when a neighbour is missing or both sides resolve to the same player, so no
          // single player is covered twice.
          if (previous == null || next == null || previous.id().equals(next.id())) return true;
          // Example: with living seats D, A (the owner), B, the neighbours are D and B; both must
          // be GOOD by effective team, or neither is protected, and the protection covers only the
          // EVIL_NIGHT_KILL scope.
          if (previous.effectiveTeam() == Team.GOOD && next.effectiveTeam() == Team.GOOD) {
            out.protect(new ProtectionEffect(owner.id(), previous.id(), "hostess_protection", LethalAttackScope.EVIL_NIGHT_KILL));
            out.protect(new ProtectionEffect(owner.id(), next.id(), "hostess_protection", LethalAttackScope.EVIL_NIGHT_KILL));
          }
          return true;
        });
  }
}
