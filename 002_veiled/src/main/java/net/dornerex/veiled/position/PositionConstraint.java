/*
 * Closed set of the two kinds of area a player can be required to stay inside: a map region or an
 * acoustic room.
 */
package net.dornerex.veiled.position;

import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.map.PositionRegion;

public sealed interface PositionConstraint permits PositionConstraint.Region, PositionConstraint.Room {
    record Region(PositionRegion region) implements PositionConstraint {}

    record Room(AcousticRoomId room) implements PositionConstraint {}
}
