/*
 * Pairs a presentation id with an immutable copy of a player set.
 */
package net.dornerex.veiled.game.history.action;

import java.util.Set;
import java.util.UUID;

public record PublicActionMarker(
    String presentationId,
    Set<UUID> players) {

  public PublicActionMarker {
    players = Set.copyOf(players);
  }
}
