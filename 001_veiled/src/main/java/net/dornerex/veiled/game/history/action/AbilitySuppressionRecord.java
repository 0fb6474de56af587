/*
 * Records that a source's ability suppressed a set of a target's ability instances in a round,
 * with the expiry of that status.
 */
package net.dornerex.veiled.game.history.action;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.status.StatusExpiry;

public record AbilitySuppressionRecord(
    int round,
    UUID source,
    String sourceAbilityId,
    UUID target,
    Set<UUID> suppressedAbilityInstances,
    StatusExpiry expiry) implements HistoryFact {

  public AbilitySuppressionRecord {
    // Stored as an immutable copy; a null set or element throws.
    suppressedAbilityInstances = Set.copyOf(suppressedAbilityInstances);
  }
}
