/*
 * Decides in which match phases navigation guidance may run, and whether a given kind of assigned
 * position gets guidance in the current phase.
 */
package net.dornerex.veiled.navigation;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.map.PositionKind;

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
            // Free positions never get guidance, in any phase.
            case FREE -> false;
        };
    }
}
