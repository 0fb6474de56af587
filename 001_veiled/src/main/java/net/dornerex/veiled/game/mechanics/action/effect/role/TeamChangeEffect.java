/*
 * Request to move a target to another team; every field is required and Neutral is never a valid
 * destination.
 */
package net.dornerex.veiled.game.mechanics.action.effect.role;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;

public record TeamChangeEffect(
	UUID source,
	UUID target,
	Team team,
	String reason) {

	public TeamChangeEffect {
		Objects.requireNonNull(source);
		Objects.requireNonNull(target);
		Objects.requireNonNull(team);
		Objects.requireNonNull(reason);
		// Checked after the null checks, so a null team fails with NullPointerException, not this
		// exception.
		if (team == Team.NEUTRAL) {
			throw new IllegalArgumentException("Cannot recruit to Neutral");
		}
	}
}
