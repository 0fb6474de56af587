/*
 * Tracks each player's hand mode in a map that holds only raised or pointing players, because
 * set() removes an entry instead of storing DOWN and get() reads a missing entry as DOWN.
 * snapshot() and clearAll() return immutable copies taken before any later change.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-player hand mode; players without an entry are lowered. */
public final class HandStateService {

    private final Map<UUID, HandState> states = new HashMap<>();

    public HandState get(UUID player) {
        return states.getOrDefault(player, HandState.DOWN);
    }

    public HandState toggle(UUID player) {
        return toggle(player, HandState.UP);
    }

    public HandState toggle(UUID player, HandState gesture) {
        // A repeat of the current gesture lowers the hand, and any other gesture replaces it: UP
        // then POINTING gives POINTING, and POINTING again gives DOWN.
        var next = get(player) == gesture ? HandState.DOWN : gesture;
        set(player, next);
        return next;
    }

    public void set(UUID player, HandState state) {
        if (state == HandState.DOWN) {
            states.remove(player);
        } else {
            states.put(player, state);
        }
    }

    public void clear(UUID player) {
        states.remove(player);
    }

    public Map<UUID, HandState> snapshot() {
        return Map.copyOf(states);
    }

    public Map<UUID, HandState> clearAll() {
        var previous = Map.copyOf(states);
        states.clear();
        return previous;
    }
}
