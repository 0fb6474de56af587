/*
 * Immutable setup plan holding the role ids of a public Hitman contract. An empty list means the
 * match has no such contract.
 */
package net.dornerex.veiled.game.setup;

import java.util.List;
import java.util.Set;

public record MatchSetupPlan(List<String> publicHitmanContractRoleIds) {
	public MatchSetupPlan {
		publicHitmanContractRoleIds = List.copyOf(publicHitmanContractRoleIds);
		// The set drops repeats, so the sizes differ only on a duplicate. For example, [a, b, a]
		// gives 3 against 2 and throws.
		if (publicHitmanContractRoleIds.size() != Set.copyOf(publicHitmanContractRoleIds).size()) {
			throw new IllegalArgumentException("Public Hitman contract must contain unique roles");
		}
	}

	public static MatchSetupPlan empty() {
		return new MatchSetupPlan(List.of());
	}

	public boolean hasPublicHitmanContract() {
		return !publicHitmanContractRoleIds.isEmpty();
	}
}
