/*
 * Defines four required night abilities. Each reads its chosen targets and adds poison,
 * protection, redirection or pardon effects to the output. The taster and innkeeper both combine
 * protection with a random poisoning. The bodyguard redirects kills onto itself. The pardoner runs
 * at the control step rather than with protection and lethal effects.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecResolver;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionPardonCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalRedirectEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ProtectionEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.death.rules.LethalAttackScope;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;

/** Protection, poisoning, execution pardon and redirection abilities. */
public final class ProtectionAbilities {
  private ProtectionAbilities() {
  }

  public static void registerTaster() {
    AbilityBuilders.requiredNightAction("taster_choose", TargetRules.OTHER_LIVING_PLAYER,
        TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1,
        UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL,
        (context, intent, out) -> {
          UUID actor = intent.actorId();
          UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
          // Either the actor or the target is poisoned at random, and the other is protected
          // against evil night kills.
          UUID poisoned = context.session().random().choose(List.of(actor, target));
          UUID protectedPlayer = poisoned.equals(actor) ? target : actor;
          out.status(new StatusApplication(actor, poisoned, CoreStatuses.POISONED, 1,
              new StatusLifetime.EndOfDay(context.session().round() + 1)));
          out.protect(new ProtectionEffect(actor, protectedPlayer, "taster_choose",
              LethalAttackScope.EVIL_NIGHT_KILL));
          return true;
        });
  }

  public static void registerInnkeeper() {
    // Two living players other than the actor, never the same selection a third time in a row. The
    // action is deferred to the protection-and-lethal step and validates only at selection, so a
    // target may be dead at resolution.
    AbilityBuilders.requiredNightAction("innkeeper_choose",
        TargetRules.exactlyLivingPlayers(2, false),
        TargetSpec.exactlyPlayers(2, TargetLifeRequirement.LIVING, false),
        TargetSpecResolver.excludingThirdConsecutiveSelection(
            TargetSpec.exactlyPlayers(2, TargetLifeRequirement.LIVING, false)),
        AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
        ActionPolicy.deferred(ResolutionStep.PROTECTION_AND_LETHAL)
            .withTargetValidation(TargetValidationPolicy.SELECTION_ONLY),
        (context, intent, out) -> {
          List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
          // The poisoned player is drawn from both targets before any life check. If the drawn one
          // has died, nobody is poisoned, even if the other target is alive.
          UUID poisoned = context.session().random().choose(targets);
          for (UUID target : targets) {
            // Dead targets are skipped, because validation happened only when the targets were
            // selected.
            if (!context.session().player(target).alive()) continue;
            out.protect(new ProtectionEffect(intent.actorId(), target, "innkeeper_choose",
                LethalAttackScope.NIGHT_KILL));
          }
          if (context.session().player(poisoned).alive()) {
            out.status(new StatusApplication(intent.actorId(), poisoned,
                CoreStatuses.POISONED, 1,
                new StatusLifetime.EndOfDay(context.session().round() + 1)));
          }
          return true;
        });
  }

  public static void registerBodyguard() {
    AbilityBuilders.requiredNightAction("bodyguard_guard", TargetRules.OTHER_LIVING_PLAYER,
        TargetSpec.player(true, false),
        TargetSpecResolver.excludingThirdConsecutiveSelection(
            TargetSpec.player(true, false)),
        AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
        ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
          UUID protectedPlayer = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
          // Instigator night kills aimed at the guarded player are redirected to the actor.
          out.redirectLethal(new LethalRedirectEffect(intent.actorId(), protectedPlayer,
              intent.actorId(), "bodyguard_guard",
              LethalAttackScope.INSTIGATOR_NIGHT_KILL));
          return true;
        });
  }

  public static void registerPardoner() {
    // Resolves at the CONTROL step. Both the status and the pardon commitment are tied to round +
    // 1, the following day.
    AbilityBuilders.requiredNightAction("pardoner_choose", TargetRules.OTHER_LIVING_PLAYER,
        TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1,
        UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
          UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
          out.status(new StatusApplication(intent.actorId(), target,
              CoreStatuses.PARDONER_PROTECTION, 1,
              new StatusLifetime.EndOfDay(context.session().round() + 1)));
          out.executionPardon(new ExecutionPardonCommitment(target,
              context.session().round() + 1));
          return true;
        });
  }
}
