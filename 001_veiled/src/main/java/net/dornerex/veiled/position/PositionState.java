/*
 * An immutable per-player snapshot the controller installs on the port: revision, assignment,
 * optional arrival deadline and containment flag.
 */
package net.dornerex.veiled.position;

import java.util.Objects;

public record PositionState(
        long revision,
        PositionAssignment assignment,
        PositionTransition transition,
        boolean containmentActive
) {
    public PositionState {
        Objects.requireNonNull(assignment);
        // Allowed combinations: NONE is never active; IMMEDIATE is always active with no deadline;
        // AFTER_ARRIVAL may carry a deadline only while inactive, and otherwise may be either.
        if (containmentActive && assignment.containmentMode() == ContainmentMode.NONE) {
            throw new IllegalArgumentException("A free assignment cannot contain the player");
        }
        if (containmentActive && transition != null) {
            throw new IllegalArgumentException("An active containment cannot have an arrival deadline");
        }
        if (assignment.containmentMode() == ContainmentMode.IMMEDIATE && transition != null) {
            throw new IllegalArgumentException("Immediate containment cannot be a travel assignment");
        }
        if (assignment.containmentMode() == ContainmentMode.IMMEDIATE && !containmentActive) {
            throw new IllegalArgumentException("Immediate containment must be logically active");
        }
    }
}
