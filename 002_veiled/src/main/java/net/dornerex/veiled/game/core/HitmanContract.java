/*
 * Immutable Hitman contract of unique target role ids plus the completed subset, both checked on
 * construction.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.Set;

/** Hitman's target roles and the ones already completed. */
public record HitmanContract(List<String> targetRoleIds, Set<String> completedRoleIds) {
    public HitmanContract {
        targetRoleIds = List.copyOf(targetRoleIds);
        completedRoleIds = Set.copyOf(completedRoleIds);
        // Duplicates show as a size mismatch with the set copy, e.g. [a, a, b] gives 3 versus 2.
        if (targetRoleIds.size() != Set.copyOf(targetRoleIds).size()) {
            throw new IllegalArgumentException("Hitman contract entries must be unique");
        }
        // An empty completed set always passes this check.
        if (!targetRoleIds.containsAll(completedRoleIds)) {
            throw new IllegalArgumentException("Completed Hitman entries must belong to the contract");
        }
    }
}
