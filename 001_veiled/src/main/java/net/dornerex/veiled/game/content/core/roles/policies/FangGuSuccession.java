/*
 * Defines the fang gu's lethal replacement. When the owner's own fang_gu kill hits a burdener,
 * that kill is removed from the request, the victim becomes fang_gu and the original fang gu is
 * put to death instead. Both players are marked with the lineage-spent memory flag. Two history
 * records describe the replacement and the role change.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.history.life.LethalReplacementRecord;
import net.dornerex.veiled.game.history.role.RoleChangeCauseRecord;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.model.DeathSource;
import net.dornerex.veiled.game.mechanics.death.rules.LethalReplacement;
import net.dornerex.veiled.game.mechanics.death.rules.LethalReplacementRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class FangGuSuccession {
    private FangGuSuccession() {}

    public static LethalReplacementRule fangGuJump() {
        return (context, request) -> {
            // Only an attempt from the owner, made with fang_gu_kill while the source role id was
            // fang_gu, counts; the first such attempt is taken.
            Optional<LethalAttempt> attack = request.attempts().stream().filter(attempt -> attempt.source().equals(context.owner().id()) && attempt.abilityId().equals("fang_gu_kill"))
                    .filter(attempt -> attempt.sourceRole() != null && attempt.sourceRole().roleId().equals("fang_gu")).findFirst();
            // The effects below set this flag for both jumper and victim, so the new fang gu
            // cannot jump again.
            if (attack.isEmpty() || context.role().memory().getOrDefault(CoreMemoryKeys.FANG_GU_LINEAGE_SPENT, false)) {
                return LethalReplacement.unchanged(request);
            }
            GamePlayer victim = context.session().player(request.victim());
            if (victim.role().definition().archetype() != RoleArchetype.BURDENER)
                return LethalReplacement.unchanged(request);
            UUID source = context.owner().id();
            // Other attempts on the victim stay in the remainder, so another attacker can still
            // kill the new fang gu.
            DeathRequest remainder = request.withoutAttempt(attack.get());
            // The new death request targets the owner itself, with one special source carrying the
            // attacking role's team and archetype.
            DeathRequest succession = new DeathRequest(source, DeathCause.ABILITY, List.of(new DeathSource(source,
                    "fang_gu_succession", AttackKind.SPECIAL, attack.get().sourceRole().team(),
                    attack.get().sourceRole().archetype())), false);
            LethalReplacementRecord replacementFact = new LethalReplacementRecord(context.session().round(), source, "fang_gu",
                    "fang_gu_kill", victim.id(), "fang_gu_succession");
            // The ability instance id is recorded when found; if the owner no longer has
            // fang_gu_kill, it is null.
            var ability = context.owner().abilities().stream()
                    .filter(instance -> instance.definition().id().equals("fang_gu_kill")).findFirst().orElse(null);
            RoleChangeCauseRecord roleChangeFact = new RoleChangeCauseRecord(context.session().round(),
                    context.session().currentTick(), victim.id(), source, ability == null ? null : ability.instanceId(),
                    "fang_gu_kill", victim.role().definition().id(), "fang_gu");
            return new LethalReplacement(remainder, List.of(new RoleTransformEffect(source, victim.id(), "fang_gu")),
                    List.of(new RoleMemoryEffect.Set(source, CoreMemoryKeys.FANG_GU_LINEAGE_SPENT, true),
                            new RoleMemoryEffect.Set(victim.id(), CoreMemoryKeys.FANG_GU_LINEAGE_SPENT, true)),
                    List.of(), List.of(replacementFact, roleChangeFact), List.of(succession));
        };
    }
}
