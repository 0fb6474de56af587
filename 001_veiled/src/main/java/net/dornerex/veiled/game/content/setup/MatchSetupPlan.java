/*
 * Holds the role ids of a public Hitman contract as an immutable list and rejects duplicates at
 * construction. An empty list means there is no contract.
 */
package net.dornerex.veiled.game.content.setup;

import java.util.List;
import java.util.Set;

public record MatchSetupPlan(List<String> publicHitmanContractRoleIds) {
    public MatchSetupPlan {
        publicHitmanContractRoleIds = List.copyOf(publicHitmanContractRoleIds);
        // The list is copied before the check, so later changes to the caller's list cannot get
        // past it. List.copyOf also rejects nulls. A duplicate shrinks the set: [a, a] gives a
        // list size of 2 against a set size of 1.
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
