/*
 * Lethal attempt deferred to a set round and resolution step, with its attack kind and lethal
 * policy fixed when it is committed. It can also hold a prerequisite status application; the
 * record only stores it.
 */
package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;

/**
 * Lethal attempt scheduled for a later round and resolution step.
 *
 * <p>It may optionally depend on another status application.</p>
 */
public record ScheduledLethalCommitment(UUID target, int resolveRound,
                                        ResolutionStep resolveStep,
                                        AttackKind attackKind, LethalPolicy policy,
                                        StatusApplication prerequisite) {

    /**
     * Five-argument form for commitments that have no prerequisite, which it sets to null.
     */
    public ScheduledLethalCommitment(UUID target, int resolveRound, ResolutionStep resolveStep,
                                     AttackKind attackKind, LethalPolicy policy) {
        this(target, resolveRound, resolveStep, attackKind, policy, null);
    }
}
