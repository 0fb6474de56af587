/*
 * Factory methods for the three lock modes. free and corrective send the player to a region and
 * also constrain them to that same region, with NONE or CORRECTIVE locking. hardRoom sends the
 * player to a target region but constrains them to a whole acoustic room under HARD locking.
 */
package net.dornerex.veiled.position;

import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.map.PositionRegion;

public final class PositionAssignments {
    private PositionAssignments() {}

    public static PositionAssignment free(PositionKind kind, PositionRegion region) {
        return new PositionAssignment(kind, region, new PositionConstraint.Region(region), PositionLockMode.NONE);
    }

    public static PositionAssignment corrective(PositionKind kind, PositionRegion region) {
        return new PositionAssignment(kind, region, new PositionConstraint.Region(region), PositionLockMode.CORRECTIVE);
    }

    public static PositionAssignment hardRoom(PositionKind kind, PositionRegion target, AcousticRoomId room) {
        return new PositionAssignment(kind, target, new PositionConstraint.Room(room), PositionLockMode.HARD);
    }
}
