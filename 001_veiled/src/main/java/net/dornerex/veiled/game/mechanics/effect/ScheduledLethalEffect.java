/*
 * Lethal attack against a target, set to resolve at a given night round and step with its attack
 * kind and lethal policy.
 */
package net.dornerex.veiled.game.mechanics.effect;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;

public record ScheduledLethalEffect(CommittedEffectSource source, UUID target, int resolveRound, ResolutionStep resolveStep, AttackKind attackKind, LethalPolicy policy) { }
