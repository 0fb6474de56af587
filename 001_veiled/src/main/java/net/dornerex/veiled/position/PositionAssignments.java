/*
 * Factory methods for four assignment shapes, which differ in the constraint that decides
 * compliance and in the containment mode. Only meetingArea and hardRoom use a constraint that
 * differs from the target region.
 */
package net.dornerex.veiled.position;

import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

public final class PositionAssignments {
    private PositionAssignments() {
    }

    public static PositionAssignment free(PositionKind kind, PositionRegion region) {
        return new PositionAssignment(
                kind,
                region,
                new PositionConstraint.Region(region),
                ContainmentMode.NONE
        );
    }

    /**
     * PositionController.assign rejects this mode, so pass it to assignAndTransition.
     */
    public static PositionAssignment containAfterArrival(PositionKind kind, PositionRegion region) {
        return new PositionAssignment(
                kind,
                region,
                new PositionConstraint.Region(region),
                ContainmentMode.AFTER_ARRIVAL
        );
    }

    /**
     * Only the horizontal footprint counts, so any height passes; the kind is fixed to FREE even
     * though containment is immediate.
     */
    public static PositionAssignment meetingArea(PositionRegion region) {
        return new PositionAssignment(
                PositionKind.FREE,
                region,
                new PositionConstraint.Horizontal(region.horizontalRegion()),
                ContainmentMode.IMMEDIATE
        );
    }

    /**
     * Room membership decides compliance, while target is only where teleports and fallbacks place
     * the player.
     */
    public static PositionAssignment hardRoom(
            PositionKind kind,
            PositionRegion target,
            AcousticRoomId room
    ) {
        return new PositionAssignment(
                kind,
                target,
                new PositionConstraint.Room(room),
                ContainmentMode.IMMEDIATE
        );
    }
}
