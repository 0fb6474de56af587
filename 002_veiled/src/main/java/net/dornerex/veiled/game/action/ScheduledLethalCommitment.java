/*
 * Schedules a lethal attack on a target for a given round and resolution step.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.death.AttackKind;

public record ScheduledLethalCommitment(UUID target, int resolveRound, ResolutionStep resolveStep, AttackKind attackKind, LethalPolicy policy) {}
