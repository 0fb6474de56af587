/*
 * Keeps a per-player hand position table, filled by ClientGameState.update through reconcile and
 * emptied on disconnect. Because get returns DOWN for any unknown id and set removes DOWN entries,
 * the map only ever holds non-default states.
 */
package net.dornerex.veiled.client.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;

/// The last hand position seen per player. Missing entries mean [HandState#DOWN].
public final class ClientHandState {
    private static final Map<UUID, HandState> STATES = new HashMap<>();

    private ClientHandState() {
    }

    public static HandState get(UUID playerId) {
        return STATES.getOrDefault(playerId, HandState.DOWN);
    }

    /// Storing [HandState#DOWN] drops the entry back to the default.
    public static void set(UUID playerId, HandState state) {
        if (state == HandState.DOWN) {
            STATES.remove(playerId);
        } else {
            STATES.put(playerId, state);
        }
    }

    /**
     * Only listed players are written; a player missing from the list keeps whatever entry it had
     * before.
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
