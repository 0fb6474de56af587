/*
 * A player's pending night choice, capturing the night cycle, role generation and life revision at
 * selection time. eligible checks those captured values against the session, and lock turns the
 * selection into a LockedNightAction.
 */
package net.dornerex.veiled.game.mechanics.action.intent;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.eligibility.ActionAdmissionEligibility;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.session.state.GameSession;

public record NightSelection(
	UUID selectionId,
	AbilityIntent intent,
	AbilityInstance ability,
	int nightCycle,
	int roleGeneration,
	long lifeRevision,
	TargetSpec targetSpec) {

	/**
	 * Delegates entirely to ActionAdmissionEligibility.allowed with this selection.
	 */
	public boolean eligible(GameSession session) {
		return ActionAdmissionEligibility.allowed(session, this);
	}

	/**
	 * Uses nightCycle for both selected and resolve round, the ledger's latest fact id as
	 * sequence, and the captured life revision for the boundary; it does not call eligible itself.
	 */
	public LockedNightAction lock(GameSession session) {
		return new LockedNightAction(intent.actorId(), ability, intent, null, nightCycle,
			nightCycle, roleGeneration, session.ledger().latestFactId(), targetSpec, this,
			new LifeBoundary(intent.actorId(), lifeRevision));
	}
}
