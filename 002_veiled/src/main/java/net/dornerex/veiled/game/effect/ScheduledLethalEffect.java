/*
 * A lethal attack on a target, held until its round and resolution step come due, with the attack
 * kind and the policy to apply.
 */
package net.dornerex.veiled.game.effect;

import java.util.UUID;

import net.dornerex.veiled.game.ability.ResolutionStep;

public record ScheduledLethalEffect(
        CommittedEffectSource source,
        UUID target,
        int resolveRound,
        ResolutionStep resolveStep,
        net.dornerex.veiled.game.death.AttackKind attackKind,
        net.dornerex.veiled.game.action.LethalPolicy policy
) {
}
