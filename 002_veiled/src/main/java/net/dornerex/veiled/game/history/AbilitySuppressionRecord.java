/*
 * Records which ability instances a source suppressed on one target, and when that ends.
 */
package net.dornerex.veiled.game.history;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.status.StatusExpiry;

public record AbilitySuppressionRecord(int round, UUID source, String sourceAbilityId, UUID target,Set<UUID> suppressedAbilityInstances, StatusExpiry expiry) {
    public AbilitySuppressionRecord {
        // An unmodifiable copy, so later edits to the caller's set cannot change the record.
        suppressedAbilityInstances = Set.copyOf(suppressedAbilityInstances);
    }
}
