/*
 * Decides from room ownership alone whether a player may operate a portal joining the given rooms;
 * it reads no world state.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

/** Pure owner-presence access rules for portals between rooms. */
public final class PortalAccessPolicy {
    private PortalAccessPolicy() {}

    public static boolean mayOperate(
            UUID playerId,
            AcousticRoomId occupiedRoom,
            Set<AcousticRoomId> connectedRooms,
            RoomOwnership ownership) {
        Map<AcousticRoomId, UUID> owners = ownership.owners();
        for (AcousticRoomId room : connectedRooms) {
            // An owner of any connected room may operate it.
            if (playerId.equals(owners.get(room))) return true;
        }
        // Standing inside an owned connected room also allows it, even for a non-owner.
        if (occupiedRoom != null
                && connectedRooms.contains(occupiedRoom)
                && owners.containsKey(occupiedRoom)) {
            return true;
        }

        // Otherwise only when no connected room is owned; an empty set allows it.
        return connectedRooms.stream().noneMatch(owners::containsKey);
    }
}
