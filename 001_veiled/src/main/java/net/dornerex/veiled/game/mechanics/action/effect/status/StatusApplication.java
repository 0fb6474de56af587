/*
 * Request to put a status on a target for a duration, with a lifetime that defaults when not
 * given.
 */
package net.dornerex.veiled.game.mechanics.action.effect.status;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.status.StatusDefinition;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;

// --- Requests -----------------------------------------------------------------------------------
public record StatusApplication(
	UUID source,
	UUID target,
	StatusDefinition status,
	int duration,
	StatusLifetime lifetime) {

	/**
	 * Omitting the lifetime builds a new StatusLifetime.DefinitionDefault for each request.
	 */
	public StatusApplication(
		UUID source,
		UUID target,
		StatusDefinition status,
		int duration) {
		this(source, target, status, duration, new StatusLifetime.DefinitionDefault());
	}
}
