/*
 * Immutable record of the distinct player ids counted as executed, grown one id at a time.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public record DemagogueProgress(Set<UUID> executedPlayers) {
	public DemagogueProgress {
		executedPlayers = Set.copyOf(executedPlayers);
	}

	public static DemagogueProgress empty() {
		return new DemagogueProgress(Set.of());
	}

	/**
	 * Returns a new record. Adding an id that is already present leaves the count unchanged, and
	 * the copy does not keep insertion order.
	 */
	public DemagogueProgress with(UUID player) {
		var next = new LinkedHashSet<>(executedPlayers);
		next.add(player);
		return new DemagogueProgress(next);
	}

	public int count() {
		return executedPlayers.size();
	}
}
