/*
 * Request to take a status off a target, optionally limited to one applied round.
 */
package net.dornerex.veiled.game.mechanics.action.effect.status;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.status.StatusDefinition;

public record StatusRemoval(
	UUID source,
	UUID target,
	StatusDefinition status,
	Integer appliedRound) {

	/**
	 * Leaves appliedRound null, which is why the field is a boxed Integer.
	 */
	public StatusRemoval(
		UUID source,
		UUID target,
		StatusDefinition status) {
		this(source, target, status, null);
	}
}
