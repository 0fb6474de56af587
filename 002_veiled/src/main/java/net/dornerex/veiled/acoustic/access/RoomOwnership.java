/*
 * Maps each night room to the one player who owns it, built from a game session by giving each
 * seated player their house room.
 */
package net.dornerex.veiled.acoustic.access;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record RoomOwnership(Map<AcousticRoomId, UUID> owners) {
    public RoomOwnership {
        // Map.copyOf makes the stored map immutable and rejects null keys or values.
        owners = Map.copyOf(owners);
    }

    public static RoomOwnership from(GameSession session) {
        HashMap<AcousticRoomId, UUID> owners = new HashMap<>();
        for (GamePlayer player : session.players()) {
            // A negative seat index means the player owns no room.
            if (player.seatIndex() < 0) {
                continue;
            }
            AcousticRoomId room = session.runtimePositions().houseRoom(player.seatIndex());
            // Two seats that resolve to the same room fail loudly instead of letting one owner win
            // silently.
            if (owners.putIfAbsent(room, player.id()) != null) {
                throw new IllegalStateException("Multiple players own night room " + room);
            }
        }
        return new RoomOwnership(owners);
    }
}
