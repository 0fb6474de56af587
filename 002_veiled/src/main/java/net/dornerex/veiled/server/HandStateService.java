/*
 * Stores each player's hand state in memory, and a DOWN state is represented by having no entry.
 */
package net.dornerex.veiled.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.meeting.HandState;

/** Server-side store of each player's hand state; players without an entry are DOWN. */
public final class HandStateService {
    private final Map<UUID, HandState> states = new HashMap<>();

    public HandState get(UUID player) {
        return states.getOrDefault(player, HandState.DOWN);
    }

    public HandState toggle(UUID player) { return toggle(player, HandState.UP); }

    /**
     * If the current state equals the gesture, the hand goes DOWN; otherwise it takes the gesture.
     * For example, current UP with toggle(UP) gives DOWN, while current DOWN with toggle(UP) gives
     * UP.
     */
    public HandState toggle(UUID player, HandState gesture) {
        HandState next = get(player) == gesture ? HandState.DOWN : gesture;
        set(player, next);
        return next;
    }

    public void set(UUID player, HandState state) {
        // Removing on DOWN keeps the rule that DOWN is never stored, so snapshot and clearAll
        // never contain DOWN entries.
        if (state == HandState.DOWN) states.remove(player);
        else states.put(player, state);
    }

    public void clear(UUID player) { states.remove(player); }

    public Map<UUID, HandState> snapshot() { return Map.copyOf(states); }

    public Map<UUID, HandState> clearAll() {
        // The copy is taken before clearing, so callers get the states that were just dropped.
        Map<UUID, HandState> previous = Map.copyOf(states);
        states.clear();
        return previous;
    }
}
