/*
 * Registers the harbinger's two night abilities. The mark, at the CONTROL step, records a
 * HarbingerMark fact holding the actor, the target, the round and the actor's role generation. The
 * kill is offered only when HarbingerCommitments.attackMark finds a mark for the actor. It is
 * unstoppable when its target matches a HarbingerAttackLocked fact for this execution; the file
 * only reads these facts from selectedRoles.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.HarbingerCommitments;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;

public final class HarbingerAbilities {

    private HarbingerAbilities() {
    }

    public static void registerMark() {
        AbilityBuilders.requiredNightAction("harbinger_mark", TargetRules.LIVING_PLAYER, TargetSpec.player(true, true), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            // The mark is emitted as a causal fact, not an effect on the target. It stores
            // session().round() and the actor's current roleGeneration.
            out.causalFact(new HarbingerCommitments.HarbingerMark(intent.actorId(), ((AbilityTarget.PlayerTarget) intent
                    .target()).
                    playerId(), context.session()
                    .round(), context.player(intent.actorId())
                    .roleGeneration()));
            return true;
        });
    }

    public static void registerAttack() {
        AbilityBuilders.requiredNightAction("harbinger_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, true), context -> HarbingerCommitments.attackMark(context.session(), context.actor())
                .isPresent(), 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
            UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // A locked fact counts only if its execution id, holder and roleGeneration all match
            // the current execution and the actor's present role generation. Example: a matching
            // locked mark on P with the kill aimed at P gives UNSTOPPABLE, while aiming at Q gives
            // NORMAL.
            boolean marked = context.session()
                    .selectedRoles()
                    .facts(HarbingerCommitments.HarbingerAttackLocked.class)
                    .stream()
                    .filter(locked -> locked.executionId()
                            .equals(context.executionId()) && locked.holder()
                            .equals(intent.actorId()) && locked.roleGeneration() == context.player(intent.actorId())
                            .roleGeneration())
                    .anyMatch(locked -> locked.mark().target().equals(target));
            out.lethal(new LethalAttempt(intent.actorId(), target, "harbinger_kill", AttackKind.DEMON_NIGHT_KILL, marked ? LethalPolicy.UNSTOPPABLE : LethalPolicy.NORMAL));
            return true;
        });
    }
}
