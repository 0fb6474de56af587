package net.dornerex.veiled.client.locator;

import java.util.UUID;

import net.dornerex.veiled.network.payload.gameplay.spatial.LocatorPresentationPayload;

/// Client copy of the latest locator bar presentation.
public final class ClientLocatorBarState {
  /**
   * Null until a payload arrives and after clear.
   */
  private static LocatorPresentationPayload presentation;

  private ClientLocatorBarState() {}

  /// The active payload, or `null` when none is held.
  public static LocatorPresentationPayload presentation() {
    return presentation;
  }

  /// Replaces the current presentation.
  public static void receive(final LocatorPresentationPayload value) {
    presentation = value;
  }

  /// Clears the presentation only if it belongs to the ended match.
  public static void ended(final UUID matchId) {
    // An end for a different match leaves a newer match's presentation in place.
    if (presentation != null && presentation.matchId().equals(matchId)) clear();
  }

  /// Removes the presentation state.
  public static void clear() {
    presentation = null;
  }
}
