/*
 * Snapshot of a night selection fixed for resolution, holding actor, ability, rounds, role
 * generation, selection sequence and owner life boundary. Only ownerLife is checked for null;
 * event may be null, as NightSelection.lock passes null.
 */
package net.dornerex.veiled.game.mechanics.action.intent;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.mechanics.event.GameEvent;

public record LockedNightAction(
	UUID actor,
	AbilityInstance ability,
	AbilityIntent intent,
	GameEvent event,
	int selectedRound,
	int resolveRound,
	int ownerRoleGeneration,
	long selectionSequence,
	TargetSpec selectionSpec,
	NightSelection selection,
	ActionExecutionId executionId,
	LifeBoundary ownerLife) {

	/**
	 * A missing owner life boundary fails at construction with the message ownerLife.
	 */
	public LockedNightAction {
		Objects.requireNonNull(ownerLife, "ownerLife");
	}

	/**
	 * Same as the canonical constructor, but calls ActionExecutionId.create() on each construction
	 * instead of taking an execution id.
	 */
	public LockedNightAction(
		UUID actor,
		AbilityInstance ability,
		AbilityIntent intent,
		GameEvent event,
		int selectedRound,
		int resolveRound,
		int ownerRoleGeneration,
		long selectionSequence,
		TargetSpec selectionSpec,
		NightSelection selection,
		LifeBoundary ownerLife) {
		this(actor, ability, intent, event, selectedRound, resolveRound, ownerRoleGeneration,
			selectionSequence, selectionSpec, selection, ActionExecutionId.create(), ownerLife);
	}
}
