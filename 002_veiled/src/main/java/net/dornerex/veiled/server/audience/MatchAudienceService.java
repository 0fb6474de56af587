/*
 * Keeps the current observers in memory, one entry per player id; register replaces any earlier
 * entry for that player and remove drops it. The lookups answer whether a player observes at all,
 * and in which mode.
 */
package net.dornerex.veiled.server.audience;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/// Tracks all current observers.
public final class MatchAudienceService {
    private final Map<UUID, ObserverEntry> entries = new HashMap<>();

    public Optional<ObserverEntry> find(final UUID id) {
        return Optional.ofNullable(entries.get(id));
    }

    public boolean observing(final UUID id) {
        return entries.containsKey(id);
    }

    public boolean ordinaryObserver(final UUID id) {
        // Players who are not observing return false here and from adminObserver, so neither check
        // implies the other.
        return find(id).map(entry -> !entry.administrative()).orElse(false);
    }

    /// Returns whether the given player is observing in administrative mode.
    public boolean adminObserver(final UUID id) {
        return find(id).map(ObserverEntry::administrative).orElse(false);
    }

    /// Returns a copy of all observer entries.
    public Collection<ObserverEntry> entries() {
        return List.copyOf(entries.values());
    }

    public void register(final ObserverEntry entry) {
        entries.put(entry.playerId(), entry);
    }

    public void remove(final UUID id) {
        entries.remove(id);
    }
}
