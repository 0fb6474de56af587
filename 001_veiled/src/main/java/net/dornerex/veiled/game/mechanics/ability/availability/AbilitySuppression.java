/*
 * Describes one block on a target player's abilities, tied to a role generation, a kind and an
 * expiry point. An empty instance-id set means every ability matching the kind is blocked.
 */
package net.dornerex.veiled.game.mechanics.ability.availability;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.status.StatusExpiry;

public record AbilitySuppression(UUID target, int roleGeneration, AbilitySuppressionKind kind, StatusExpiry expiry, Set<UUID> abilityInstanceIds) {
	/**
	 * Omits instance ids, so the block covers all matching abilities.
	 */
	public AbilitySuppression(final UUID target, final int roleGeneration, final AbilitySuppressionKind kind, final StatusExpiry expiry) { this(target, roleGeneration, kind, expiry, Set.of()); }
	public AbilitySuppression {
		Objects.requireNonNull(target); Objects.requireNonNull(kind); Objects.requireNonNull(expiry);
		// Set.copyOf rejects a null set or null elements and leaves the record unaffected by later
		// changes to the caller's set.
		abilityInstanceIds = Set.copyOf(abilityInstanceIds);
		if (roleGeneration < 0) throw new IllegalArgumentException("Invalid role generation");
		// Round-counted expiry is refused, because the service removes blocks only by matching an
		// expiry value.
		if (expiry == StatusExpiry.AFTER_ROUNDS) throw new IllegalArgumentException("Suppression requires a boundary expiry or PERMANENT");
	}
}
