/*
 * Records the targets an actor commits to for a night ability, along with the round and acting
 * team.
 */
package net.dornerex.veiled.game.history.action;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;

public record NightTargetCommitmentRecord(
    int round,
    UUID actor,
    String abilityId,
    Team actingTeam,
    List<UUID> targets) implements HistoryFact {

  public NightTargetCommitmentRecord {
    Objects.requireNonNull(actor);
    Objects.requireNonNull(abilityId);
    Objects.requireNonNull(actingTeam);
    // Copied first, so the emptiness check runs on the stored immutable list; an empty list
    // throws.
    targets = List.copyOf(targets);
    if (targets.isEmpty()) {
      throw new IllegalArgumentException("Night target commitment requires targets");
    }
  }
}
