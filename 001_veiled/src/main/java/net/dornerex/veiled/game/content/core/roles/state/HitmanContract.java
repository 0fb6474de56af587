/*
 * Immutable Hitman contract: an ordered list of unique target role ids plus the subset already
 * completed, checked on every construction.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public record HitmanContract(List<String> targetRoleIds, Set<String> completedRoleIds) {
	public HitmanContract {
		targetRoleIds = List.copyOf(targetRoleIds);
		completedRoleIds = Set.copyOf(completedRoleIds);
		if (targetRoleIds.size() != Set.copyOf(targetRoleIds).size()) {
			throw new IllegalArgumentException("Hitman contract entries must be unique");
		}
		if (!targetRoleIds.containsAll(completedRoleIds)) {
			throw new IllegalArgumentException("Completed Hitman entries must belong to the contract");
		}
	}

	/**
	 * Unions the completions of two copies of the same contract. Targets [a, b, c] with
	 * completions {a} and {c} give {a, c}; differing target lists throw.
	 */
	public HitmanContract mergeProgress(HitmanContract other) {
		if (!targetRoleIds.equals(other.targetRoleIds)) {
			throw new IllegalArgumentException("Hitman contracts differ");
		}
		var completed = new LinkedHashSet<>(completedRoleIds);
		completed.addAll(other.completedRoleIds);
		return new HitmanContract(targetRoleIds, completed);
	}
}
