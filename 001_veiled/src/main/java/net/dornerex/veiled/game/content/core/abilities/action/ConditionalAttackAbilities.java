/*
 * Registers two night kills whose strength depends on the day's events. The reaper kill is
 * available on nights after round 0 only when no execution succeeded that round. A companion event
 * fires in the opposite case and attacks the nearest living good player clockwise from the
 * executed player. The headsman kill is available except on the first night, and becomes
 * unstoppable if its target was nominated. Each handler reports its kill as a LethalAttempt
 * through the out sink at the PROTECTION_AND_LETHAL step.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.query.MatchHistoryQueries;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;

public final class ConditionalAttackAbilities {

    private ConditionalAttackAbilities() {
    }

    public static void registerReaper() {
        // This availability predicate and the trigger predicate of the execution event below are
        // exact opposites for rounds above 0. So on any such night the reaper either picks a
        // target or the automatic attack fires, never both. In round 0 neither is enabled.
        AbilityBuilders.requiredNightAction("reaper_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, true), context -> context.session()
                        .round() > 0 && !context.session()
                        .ledger()
                        .hadSuccessfulExecution(context.session()
                                .round()), 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
            // The cast holds because TargetSpec.player makes the intent carry a player target.
            // LethalPolicy.NORMAL leaves the attempt open to protection at this step.
            out.lethal(new LethalAttempt(intent.actorId(), ((AbilityTarget.PlayerTarget) intent
                    .target()).
                    playerId(), "reaper_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
            return true;
        });
        AbilityBuilders.nightlyEvent("reaper_execution_attack", EventRules.ANY, ResolutionStep.PROTECTION_AND_LETHAL, OwnerLifePolicy.ALIVE_ONLY, context -> context
                        .session()
                        .round() > 0 && context.session()
                        .ledger()
                        .hadSuccessfulExecution(context.session()
                                .round()), (context, intent, out) -> {
            // orElseThrow relies on context.selectedRound() having a successful execution; the
            // trigger predicate checks this only for session().round().
            ExecutionRecord execution = context.session()
                    .ledger()
                    .lastSuccessfulExecutionInRound(context.selectedRound())
                    .orElseThrow();
            // Candidates exclude the reaper, the executed player and anyone whose effectiveTeam is
            // not GOOD, then min picks the smallest clockwise seat distance from the executed
            // player. Example: E is executed, A sits one seat clockwise but is evil, and B sits
            // two seats clockwise and is good, so B is chosen.
            var target = context.session()
                    .playersBySeat()
                    .stream()
                    .filter(player -> player.alive() && !player.id().equals(intent.actorId()))
                    .filter(player -> !player.id().equals(execution.player()))
                    .filter(player -> player.effectiveTeam() == Team.GOOD)
                    .min(java.util.Comparator.comparingInt(player -> context.session()
                            .seats()
                            .clockwiseDistance(execution.player(), player.id())));
            // If no player qualifies, no attempt is emitted, but the handler still returns true.
            target.ifPresent(player -> out.lethal(new LethalAttempt(intent.actorId(), player.id(), "reaper_execution_attack", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL)));
            return true;
        });
    }

    public static void registerHeadsman() {
        AbilityBuilders.requiredNightAction("headsman_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, true), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
            UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // Nomination is read from the ledger history for context.selectedRound(). A nominated
            // target makes the kill UNSTOPPABLE; otherwise it stays NORMAL.
            boolean nominated = new MatchHistoryQueries(context.session()
                    .ledger()).wasNominated(context.selectedRound(), target);
            out.lethal(new LethalAttempt(intent.actorId(), target, "headsman_kill", AttackKind.DEMON_NIGHT_KILL, nominated ? LethalPolicy.UNSTOPPABLE : LethalPolicy.NORMAL));
            return true;
        });
    }
}
