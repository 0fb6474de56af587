/*
 * Bundles one viewer's role-specific private data as lists of names or player ids plus a trophy
 * counter.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.List;
import java.util.UUID;

public record RolePrivateState(
    List<String> hitmanTargets, List<String> hitmanCompleted, int hunterTrophies, List<UUID> plaguePlayers,
    List<UUID> hostessNeighbours, List<UUID> adderPoisonPlayers, List<UUID> adderKillPlayers,
    List<LunaticDecisionView> observedLunaticDecisions, List<UUID> knownLunaticPlayers) {
  /**
   * Each list is copied into an unmodifiable list, so a null list or a null element throws a
   * NullPointerException.
   */
  public RolePrivateState {
    hitmanTargets = List.copyOf(hitmanTargets);
    hitmanCompleted = List.copyOf(hitmanCompleted);
    plaguePlayers = List.copyOf(plaguePlayers);
    hostessNeighbours = List.copyOf(hostessNeighbours);
    adderPoisonPlayers = List.copyOf(adderPoisonPlayers);
    adderKillPlayers = List.copyOf(adderKillPlayers);
    observedLunaticDecisions = List.copyOf(observedLunaticDecisions);
    knownLunaticPlayers = List.copyOf(knownLunaticPlayers);
  }

  /**
   * Every list is empty, and hunterTrophies is -1 rather than 0, so a count of zero is a different
   * value from this empty state.
   */
  public static RolePrivateState empty() {
    return new RolePrivateState(
        List.of(), List.of(), -1, List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
  }
}
