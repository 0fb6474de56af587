/*
 * Immutable map from player slot index to that slot's house night room; houseRoom throws
 * IllegalStateException for a slot with no room.
 */
package net.dornerex.veiled.position;

import java.util.Map;

import net.dornerex.veiled.acoustic.AcousticRoomId;

public record RuntimePositionPlan(
        Map<Integer, AcousticRoomId> houseRooms
) {
    public RuntimePositionPlan {
        houseRooms = Map.copyOf(houseRooms);
    }

    public AcousticRoomId houseRoom(int slot) {
        AcousticRoomId room = houseRooms.get(slot);
        if (room == null) {
            throw new IllegalStateException("No night room for slot " + slot);
        }
        return room;
    }
}
