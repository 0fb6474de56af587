/*
 * Tracks each player's hand state on the client. Only states other than DOWN are stored, so any
 * absent player reads as DOWN.
 */
package net.dornerex.veiled.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.meeting.HandState;
import net.dornerex.veiled.network.view.PlayerPublicView;

public final class ClientHandState {
    private static final Map<UUID, HandState> STATES = new HashMap<>();

    private ClientHandState() {
    }

    public static HandState get(UUID playerId) {
        return STATES.getOrDefault(playerId, HandState.DOWN);
    }

    public static void set(UUID playerId, HandState state) {
        // Setting DOWN removes the entry, so the map only ever holds players whose hands are not
        // down.
        if (state == HandState.DOWN) {
            STATES.remove(playerId);
        } else {
            STATES.put(playerId, state);
        }
    }

    /**
     * Copies each listed player's state. Players not in the list keep whatever entry they had.
     */
    public static void reconcile(Iterable<PlayerPublicView> players) {
        for (PlayerPublicView player : players) {
            set(player.id(), player.handState());
        }
    }

    public static void clear() {
        STATES.clear();
    }
}
