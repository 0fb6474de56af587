/*
 * Tracks each player's hand state in memory. Only states other than DOWN are stored, so an unknown
 * id reads as DOWN.
 */
package net.dornerex.veiled.server.match;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.HandState;

public final class HandStateService {
    private final Map<UUID, HandState> states = new HashMap<>();
    public HandState get(UUID uuid) { return states.getOrDefault(uuid, HandState.DOWN); }
    public HandState toggle(UUID uuid) { return toggle(uuid, HandState.UP); }
    /**
     * Toggling with the state already held lowers the hand. Any other current state is replaced:
     * UP followed by toggle(id, X) gives X.
     */
    public HandState toggle(UUID uuid, HandState raised) { HandState next = get(uuid) == raised ? HandState.DOWN : raised; set(uuid, next); return next; }
    public void set(UUID uuid, HandState state) { if (state == HandState.DOWN) states.remove(uuid); else states.put(uuid, state); }
    public void clear(UUID uuid) { states.remove(uuid); }
    public Map<UUID, HandState> snapshot() { return Map.copyOf(states); }
    /**
     * Returns the states as they stood before clearing.
     */
    public Map<UUID, HandState> clearAll() { var snapshot = Map.copyOf(states); states.clear(); return snapshot; }
}
