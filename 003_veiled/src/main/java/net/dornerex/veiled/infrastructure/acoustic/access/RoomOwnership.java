/*
 * Records which player owns each night room. Every seated player is mapped to the house room of
 * their seat index, and unseated players (negative index) are skipped. Two players resolving to
 * one room abort with an IllegalStateException. The compact constructor copies the result into an
 * unmodifiable map.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

public record RoomOwnership(Map<AcousticRoomId, UUID> owners) {
    public RoomOwnership { owners = Map.copyOf(owners); }

    public static RoomOwnership from(GameSession session) {
        Map<AcousticRoomId, UUID> owners = new HashMap<>();
        for (GamePlayer player : session.players()) {
            if (player.seatIndex() < 0) continue;
            AcousticRoomId room = session.runtimePositions().houseRoom(player.seatIndex());
            if (owners.putIfAbsent(room, player.id()) != null) {
                throw new IllegalStateException("Multiple players own night room " + room);
            }
        }
        return new RoomOwnership(owners);
    }
}
