/*
 * Registers the fearmonger and adder night abilities, each resolving against one living player and
 * applying a status from CoreStatuses. Both have one use that resets each night and base their
 * lifetimes on the session round plus one. The fearmonger resolves at CONTROL with a mark alone.
 * The adder resolves at INFORMATION_MODIFIERS and pairs its poison with a scheduled lethal
 * commitment.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.life.ScheduledLethalCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;

public final class StatusSelectionAbilities {

    private StatusSelectionAbilities() {
    }

    public static void registerFearmonger() {
        AbilityBuilders.requiredNightAction("fearmonger_choose", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            java.util.UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // The mark lasts until the end of the next round's day; for example, a choice in round
            // 2 keeps it until the end of day 3.
            out.status(new StatusApplication(intent.actorId(), target, CoreStatuses.FEARMONGER_MARK, 1, new StatusLifetime.EndOfDay(context.session().round() + 1)));
            return true;
        });
    }

    public static void registerAdder() {
        // Poisons now and schedules the kill for the next night's lethal step.
        AbilityBuilders.requiredNightAction("adder_poison", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.INFORMATION_MODIFIERS, (context, intent, out) -> {
            java.util.UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // The poison expires after the PROTECTION_AND_LETHAL step of the next round, the same
            // step for which the kill below is scheduled.
            StatusApplication poison = new StatusApplication(intent.actorId(), target, CoreStatuses.POISONED, 1, new StatusLifetime.AfterNightStep(context.session().round() + 1, ResolutionStep.PROTECTION_AND_LETHAL));
            out.status(poison);
            // The commitment carries the same poison application object, so the scheduled kill is
            // tied to that poison.
            out.scheduleLethal(new ScheduledLethalCommitment(target, context.session().round() + 1, ResolutionStep.PROTECTION_AND_LETHAL, AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL, poison));
            return true;
        });
    }
}
