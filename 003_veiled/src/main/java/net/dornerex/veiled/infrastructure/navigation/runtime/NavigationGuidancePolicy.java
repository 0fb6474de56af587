/*
 * Decides by match phase when guidance applies. It is permitted during meetings and the return
 * home, and each target kind is active only in its own phase.
 */
package net.dornerex.veiled.infrastructure.navigation.runtime;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.position.PositionKind;

public final class NavigationGuidancePolicy {
  private NavigationGuidancePolicy() {
  }

  public static boolean permitted(MatchPhase phase) {
    return phase == MatchPhase.MEETING || phase == MatchPhase.RETURN_HOME;
  }

  public static boolean active(PositionKind kind, MatchPhase phase) {
    return switch (kind) {
      case HOUSE -> phase == MatchPhase.RETURN_HOME;
      case MEETING_SEAT, EXECUTION_SLOT -> phase == MatchPhase.MEETING;
      // Free positions never get guidance.
      case FREE -> false;
    };
  }
}
