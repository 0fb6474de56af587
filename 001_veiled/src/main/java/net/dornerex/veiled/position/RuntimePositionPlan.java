/*
 * Maps slot numbers to acoustic rooms; Map.copyOf makes the plan unmodifiable and rejects null
 * keys or values.
 */
package net.dornerex.veiled.position;

import java.util.Map;

import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

public record RuntimePositionPlan(Map<Integer, AcousticRoomId> houseRooms) {
    public RuntimePositionPlan {
        houseRooms = Map.copyOf(houseRooms);
    }

    public AcousticRoomId houseRoom(int slot) {
        AcousticRoomId room = this.houseRooms.get(slot);
        // A slot without a room throws instead of returning null.
        if (room == null) {
            throw new IllegalStateException("No night room for slot " + slot);
        }
        return room;
    }
}
