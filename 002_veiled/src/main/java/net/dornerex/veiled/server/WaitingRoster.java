/*
 * Holds at most one saved join decision per player, keyed by UUID, with the name last seen for
 * that player, and reads a player with no entry as UNDECIDED. remember and setState change entries
 * and report whether anything changed, while restore overwrites without checks. snapshot combines
 * the saved decisions with a map of online players to list participants in UUID-string order, with
 * a display name for each.
 */
package net.dornerex.veiled.server;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Tracks each known player's single saved join decision.
 */
public final class WaitingRoster {

    /// One record per player, enforced by keying entries on UUID.
    public record Entry(UUID playerId, String lastKnownName, JoinState state) { }

    /// Captures participants and the display names shown for them.
    /// participants are ordered deterministically.
    /// names apply current online names and remembered fallbacks for offline players.
    public record Snapshot(
            List<UUID> participants,
            Set<UUID> connectedParticipants,
            Map<UUID, String> names) {

        /**
         * Copies every component into unmodifiable collections, so later changes to the caller's
         * collections or to the roster do not alter a snapshot.
         */
        public Snapshot {
            participants = List.copyOf(participants);
            connectedParticipants = Set.copyOf(connectedParticipants);
            names = Map.copyOf(names);
        }
    }

    /**
     * Insertion-ordered, so entries() and findByName see players in the order they were first
     * stored; replacing an existing key keeps its place.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    public JoinState state(final UUID playerId) {
        final var entry = entries.get(playerId);
        return entry == null ? JoinState.UNDECIDED : entry.state();
    }

    /// Refresh a display name while preserving the existing saved decision.
    public boolean remember(final UUID playerId, final String name) {
        final var previous = entries.get(playerId);
        // A first-seen player gets an UNDECIDED entry, while a known player keeps its decision and
        // only the name changes.
        final var current = previous == null ? JoinState.UNDECIDED : previous.state();
        final var next = new Entry(playerId, name, current);
        // Record equality compares all three components, so an unchanged name returns false
        // without a write.
        if (next.equals(previous)) return false;
        entries.put(playerId, next);
        return true;
    }

    /// Set the one saved decision and associated last-known name.
    public boolean setState(final UUID playerId, final String name, final JoinState state) {
        final var previous = entries.get(playerId);
        var effectiveName = name;
        // Name fallback order is the given name, then the stored name when the given one is null
        // or blank, then the UUID string; a new player set with a blank name is stored under its
        // UUID text.
        if ((effectiveName == null || effectiveName.isBlank()) && previous != null) {
            effectiveName = previous.lastKnownName();
        }
        if (effectiveName == null || effectiveName.isBlank()) effectiveName = playerId.toString();
        final var next = new Entry(playerId, effectiveName, state);
        if (next.equals(previous)) return false;
        entries.put(playerId, next);
        return true;
    }

    public boolean participates(final UUID playerId, final boolean present) {
        return state(playerId).participates(present);
    }

    public List<Entry> entries() {
        return List.copyOf(entries.values());
    }

    public Optional<Entry> find(final UUID playerId) {
        return Optional.ofNullable(entries.get(playerId));
    }

    public Optional<Entry> findByName(final String name) {
        // Matching ignores case using Locale.ROOT, and when several entries share a name the
        // earliest stored one wins.
        final var normalized = name.toLowerCase(Locale.ROOT);
        return entries.values().stream()
                .filter(entry -> entry.lastKnownName().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }

    /// Replaces any saved state directly.
    public void restore(final UUID playerId, final String name, final JoinState state) {
        // Unlike setState, no name fallback or change check is applied; WaitingRosterStore.load
        // uses this to replay file entries.
        entries.put(playerId, new Entry(playerId, name, state));
    }

    /// Captures participant identity and display names from the given online players.
    public Snapshot snapshot(final Map<UUID, String> onlinePlayers) {
        final var online = onlinePlayers.keySet();
        final var included = new LinkedHashSet<UUID>();
        // Online players are included when their state participates while present, and offline
        // players only when their saved state is EXPLICIT_YES.
        for (final var playerId : online) {
            if (state(playerId).participates(true)) included.add(playerId);
        }
        for (final var entry : entries.values()) {
            if (entry.state() == JoinState.EXPLICIT_YES) included.add(entry.playerId());
            // Offline default/no players are intentionally absent.
        }
        // Sorting by the UUID string makes the order independent of map iteration order.
        final var ordered = included.stream()
                .sorted(Comparator.comparing(UUID::toString))
                .toList();
        final var connected = ordered.stream().filter(online::contains)
                .collect(Collectors.toUnmodifiableSet());
        final var names = new LinkedHashMap<UUID, String>();
        for (final var playerId : ordered) {
            var name = onlinePlayers.get(playerId);
            // Online names win; an offline participant falls back to the remembered name, then to
            // the UUID string.
            if (name == null) name = find(playerId).map(Entry::lastKnownName)
                    .orElse(playerId.toString());
            names.put(playerId, name);
        }
        return new Snapshot(ordered, connected, names);
    }
}
