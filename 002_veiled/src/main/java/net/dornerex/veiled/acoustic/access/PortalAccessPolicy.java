/*
 * Decides whether a player may operate a portal from the rooms it connects and the owner of each
 * room. The checks run in order and stop at the first one that passes.
 */
package net.dornerex.veiled.acoustic.access;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.acoustic.AcousticRoomId;

public final class PortalAccessPolicy {
    private PortalAccessPolicy() {
    }

    public static boolean mayOperate(
            UUID playerId,
            AcousticRoomId occupiedRoom,
            Set<AcousticRoomId> connectedRooms,
            RoomOwnership ownership) {
        Map<AcousticRoomId, UUID> owners = ownership.owners();
        // Owning any connected room grants access before anything else is checked.
        for (AcousticRoomId room : connectedRooms) {
            if (playerId.equals(owners.get(room))) {
                return true;
            }
        }
        // A non-owner standing inside an owned room that this portal connects may also operate it.
        if (occupiedRoom != null
                && connectedRooms.contains(occupiedRoom)
                && owners.containsKey(occupiedRoom)) {
            return true;
        }
        // Otherwise access is allowed only when no connected room has an owner. An empty set of
        // connected rooms passes.
        return connectedRooms.stream().noneMatch(owners::containsKey);
    }
}
