/*
 * Request to give a target a new role, optionally carrying the predecessor identity and the death
 * or execution that caused it.
 */
package net.dornerex.veiled.game.mechanics.action.effect.role;

import java.util.UUID;

import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;

// --- Requests -----------------------------------------------------------------------------------
public record RoleTransformEffect(
	UUID source,
	UUID target,
	String newRoleId,
	HistoricalIdentity predecessor,
	DeathRecord triggeringDeath,
	ExecutionRecord triggeringExecution) {

	/**
	 * Shorthand for a transform with no predecessor, triggering death or triggering execution; all
	 * three stay null.
	 */
	public RoleTransformEffect(
		UUID source,
		UUID target,
		String newRoleId) {
		this(source, target, newRoleId, null, null, null);
	}
}
