/*
 * A closed set of compliance tests: a full position region, a horizontal region alone, or an
 * acoustic room. PlayerMovementPort.inside evaluates them.
 */
package net.dornerex.veiled.position;

import net.dornerex.veiled.map.model.geometry.HorizontalRegion;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

public sealed interface PositionConstraint
        permits PositionConstraint.Region, PositionConstraint.Horizontal, PositionConstraint.Room {
    record Region(PositionRegion region) implements PositionConstraint {
    }

    record Horizontal(HorizontalRegion region) implements PositionConstraint {
    }

    record Room(AcousticRoomId room) implements PositionConstraint {
    }
}
