/*
 * Defines static win, suppression, vote and lethal-replacement rules for several expanded roles,
 * each built as a lambda over context objects the engine supplies. The win and suppression rules
 * only read flags from the owning role's memory, and the vote modifier decides once per lock from
 * the living-player count. The Fang Gu rule rewrites a pending death request. It records its
 * one-time use by returning memory effects rather than changing role memory itself, so every rule
 * here stays stateless.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.RoleTransformEffect;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.death.DeathRequest;
import net.dornerex.veiled.game.death.DeathSource;
import net.dornerex.veiled.game.death.LethalReplacement;
import net.dornerex.veiled.game.death.LethalReplacementRule;
import net.dornerex.veiled.game.history.LethalReplacementRecord;
import net.dornerex.veiled.game.history.RoleChangeCauseRecord;
import net.dornerex.veiled.game.meeting.EffectiveVoteState;
import net.dornerex.veiled.game.meeting.VoteModifier;
import net.dornerex.veiled.game.meeting.VoteModifierSnapshot;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.win.RoleWinRule;
import net.dornerex.veiled.game.win.WinPriority;
import net.dornerex.veiled.game.win.WinRecipient;
import net.dornerex.veiled.game.win.WinSuppressionRule;

final class CoreExpandedRoleRules {
    /**
     * Only static members exist, so the class is never instantiated.
     */
    private CoreExpandedRoleRules() {
    }

    /**
     * The bad team wins once the owner's memory has the Klutz flag set; a missing flag reads as
     * false.
     */
    static final RoleWinRule KLUTZ_WIN = new RoleWinRule(
            "klutz_chose_evil", "win.veiled.klutz.chose_evil", WinPriority.ROLE_OVERRIDE, WinRecipient.BAD,
            c -> c.owner().role().memory().getOrDefault(CoreMemoryKeys.KLUTZ_CHOSE_EVIL, false));

    static final RoleWinRule MASTERMIND_WIN = new RoleWinRule(
            "mastermind_execution", "win.veiled.mastermind.execution", WinPriority.ROLE_OVERRIDE, WinRecipient.BAD,
            c -> c.owner().role().memory().getOrDefault(CoreMemoryKeys.MASTERMIND_EXECUTION_OCCURRED, false));

    /**
     * This suppresses the rule "standard_good_no_instigator" while the current round is at most
     * one past the recorded activation round. For example, activation in round 3 holds through
     * rounds 3 and 4 and releases in round 5. With no activation recorded, nothing is suppressed.
     */
    static final WinSuppressionRule MASTERMIND_HOLD = new WinSuppressionRule(
            "mastermind_hold", Set.of("standard_good_no_instigator"),
            c -> c.owner().role().memory().get(CoreMemoryKeys.MASTERMIND_ACTIVATION_ROUND)
                    .map(r -> c.session().round() <= r + 1).orElse(false));

    /**
     * With fewer than 5 living players at lock time the votes pass through unchanged. With 5 or
     * more, the modifier returns YES whatever the base state.
     */
    static VoteModifier zealotVote() {
        return lock -> lock.session().players().stream().filter(GamePlayer::alive).count() < 5
                ? VoteModifierSnapshot.identity()
                : (base, context) -> EffectiveVoteState.YES;
    }

    // When the Fang Gu's own kill targets a Burdener, the Fang Gu dies instead and the victim becomes the new Fang Gu.
    static LethalReplacementRule fangGuJump() {
        return (context, request) -> {
            // This matches only the owner's own fang_gu_kill attempt whose recorded source role is
            // fang_gu, so kills from other players or other roles never trigger the jump.
            var attack = request.attempts().stream()
                    .filter(attempt -> attempt.source().equals(context.owner().id())
                            && attempt.abilityId().equals("fang_gu_kill"))
                    .filter(attempt -> attempt.sourceRole() != null
                            && attempt.sourceRole().roleId().equals("fang_gu"))
                    .findFirst();
            // The lineage flag makes the jump happen at most once, and normal death handling
            // applies afterwards.
            if (attack.isEmpty()
                    || context.role().memory().getOrDefault(CoreMemoryKeys.FANG_GU_LINEAGE_SPENT, false)) {
                return LethalReplacement.unchanged(request);
            }
            var target = context.session().player(request.victim());
            if (target.role().definition().archetype() != RoleArchetype.BURDENER) {
                return LethalReplacement.unchanged(request);
            }
            var owner = context.owner().id();
            // Other attempts on the same victim still count. If any remain, a new request is
            // rebuilt from them, and it is replaceable only if every remaining attempt is. With
            // none left, the remainder is null.
            var remaining = request.attempts().stream().filter(attempt -> !attempt.equals(attack.get())).toList();
            var remainder = remaining.isEmpty() ? null : new DeathRequest(request.victim(), request.cause(),
                    remaining.stream().map(item -> new DeathSource(item.source(), item.abilityId(), item.attackKind(),
                            item.sourceRole().team(), item.sourceRole().archetype())).toList(),
                    remaining.stream().allMatch(item -> item.policy().replaceable()), remaining);
            // The owner dies instead through a special succession source that carries the
            // attacker's team and archetype. Matching the constructor above, the trailing false
            // marks this death as not replaceable.
            var followUp = new DeathRequest(owner, DeathCause.ABILITY, List.of(new DeathSource(owner, "fang_gu_succession",
                    AttackKind.SPECIAL, attack.get().sourceRole().team(), attack.get().sourceRole().archetype())), false);
            var history = new LethalReplacementRecord(context.session().round(), owner, "fang_gu", "fang_gu_kill",
                    target.id(), "fang_gu_succession");
            // The ability instance id is optional in the role-change record and is null when the
            // owner no longer holds fang_gu_kill.
            var ability = context.owner().abilities().stream()
                    .filter(item -> item.definition().id().equals("fang_gu_kill")).findFirst().orElse(null);
            var roleHistory = new RoleChangeCauseRecord(context.session().round(), context.session().currentTick(),
                    target.id(), owner, ability == null ? null : ability.instanceId(), "fang_gu_kill", target.role().definition().id(), "fang_gu");
            // Both the old and the new Fang Gu get the lineage flag, so neither can start another
            // jump.
            return new LethalReplacement(remainder, List.of(new RoleTransformEffect(owner, target.id(), "fang_gu")),
                    List.of(new RoleMemoryEffect.Set(owner, CoreMemoryKeys.FANG_GU_LINEAGE_SPENT, true),
                            new RoleMemoryEffect.Set(target.id(), CoreMemoryKeys.FANG_GU_LINEAGE_SPENT, true)),
                    List.of(), List.of(history, roleHistory), List.of(followUp));
        };
    }
}
