/*
 * Records each player's join choice and last known name, and builds participant snapshots from
 * them. A player with no entry counts as UNDECIDED. remember and setState report whether anything
 * changed. replacePreferences and the store loader validate input with the static checks before
 * writing entries. snapshot merges online participants with offline explicit opt-ins into a list
 * sorted by id.
 */
package net.dornerex.veiled.server.setup;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.connection.JoinState;

public final class WaitingRoster {
	public record Entry(
		UUID playerId,
		String lastKnownName,
		JoinState state
	) {
	}

	public record Snapshot(
		List<UUID> participants,
		Set<UUID> connectedParticipants,
		Map<UUID, String> names
	) {
		/**
		 * Immutable copies keep a snapshot unaffected by later roster changes; the copy methods
		 * reject null elements.
		 */
		public Snapshot {
			participants = List.copyOf(participants);
			connectedParticipants = Set.copyOf(connectedParticipants);
			names = Map.copyOf(names);
		}
	}

	/**
	 * Insertion-ordered; replacing a key keeps its position, which fixes the order of entries()
	 * and of name matches.
	 */
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();

	public JoinState state(UUID playerId) {
		var entry = entries.get(playerId);
		return entry == null ? JoinState.UNDECIDED : entry.state();
	}

	/**
	 * Updates the cached name without changing an existing choice; unknown players are recorded as
	 * undecided.
	 *
	 * @return whether the roster changed
	 */
	public boolean remember(UUID playerId, String lastKnownName) {
		Entry previous = entries.get(playerId);
		JoinState state = previous == null ? JoinState.UNDECIDED : previous.state();
		Entry next = new Entry(playerId, lastKnownName, state);
		// Record equality makes an update with the same name and state a no-op that returns false.
		if (next.equals(previous)) return false;
		entries.put(playerId, next);
		return true;
	}

	public boolean setState(UUID playerId, String lastKnownName, JoinState state) {
		Entry previous = entries.get(playerId);
		String effectiveName = lastKnownName;
		// The name falls back from the given one to the stored one to the UUID text. For example,
		// setState(id, " ", EXPLICIT_YES) keeps a stored "Alex", and with no entry the name
		// becomes the UUID string.
		if ((effectiveName == null || effectiveName.isBlank()) && previous != null) {
			effectiveName = previous.lastKnownName();
		}
		if (effectiveName == null || effectiveName.isBlank()) effectiveName = playerId.toString();
		Entry next = new Entry(playerId, effectiveName, state);
		if (next.equals(previous)) return false;
		entries.put(playerId, next);
		return true;
	}

	public boolean participates(UUID playerId, boolean online) {
		return state(playerId).participates(online);
	}

	/**
	 * Replaces all entries with the given preferences.
	 *
	 * <p>UNDECIDED entries are skipped, so only explicit choices are kept.
	 */
	public void replacePreferences(List<Entry> preferences) {
		// The whole list, including UNDECIDED entries, is validated before anything changes, so
		// invalid input leaves the roster untouched.
		validateEntries(preferences);
		var replacement = new LinkedHashMap<UUID, Entry>();
		for (Entry entry : preferences) {
			if (entry.state() == JoinState.UNDECIDED) continue;
			replacement.put(entry.playerId(), entry);
		}
		entries.clear();
		entries.putAll(replacement);
	}

	// Names must be non-blank, at most 64 characters and free of control characters;
	// player ids must be unique.
	static void validateEntries(List<Entry> entries) {
		HashSet<UUID> ids = new HashSet<>();
		for (Entry entry : entries) {
			Objects.requireNonNull(entry);
			validateIdentity(entry.playerId(), entry.lastKnownName());
			Objects.requireNonNull(entry.state());
			// Set.add returns false for an id already seen.
			if (!ids.add(entry.playerId())) throw new IllegalArgumentException("Duplicate roster player");
		}
	}

	static void validateIdentity(UUID playerId, String lastKnownName) {
		Objects.requireNonNull(playerId);
		if (lastKnownName == null || lastKnownName.isBlank()
			|| lastKnownName.length() > 64
			|| lastKnownName.chars().anyMatch(Character::isISOControl)) {
			throw new IllegalArgumentException("Invalid roster player name");
		}
	}

	public List<Entry> entries() {
		return List.copyOf(entries.values());
	}

	public Optional<Entry> find(UUID playerId) {
		return Optional.ofNullable(entries.get(playerId));
	}

	public Optional<Entry> findByName(String lastKnownName) {
		// Matching ignores case under Locale.ROOT; if two names differ only in case, the
		// earlier-inserted entry wins.
		String name = lastKnownName.toLowerCase(Locale.ROOT);
		return entries.values().stream()
			.filter(entry -> entry.lastKnownName().toLowerCase(Locale.ROOT).equals(name))
			.findFirst();
	}

	public void restore(UUID playerId, String lastKnownName, JoinState state) {
		// Performs no validation or change check; the store validates the whole loaded list before
		// calling this.
		entries.put(playerId, new Entry(playerId, lastKnownName, state));
	}

	/**
	 * Lists the participants: online players who participate plus every explicit opt-in, sorted by id.
	 *
	 * @param onlinePlayers online players mapped to their current names
	 */
	public Snapshot snapshot(Map<UUID, String> onlinePlayers) {
		Set<UUID> online = onlinePlayers.keySet();
		var included = new LinkedHashSet<UUID>();
		for (UUID playerId : online) {
			// Online players count when their state participates with online set to true.
			if (state(playerId).participates(true)) included.add(playerId);
		}
		for (Entry entry : entries.values()) {
			// Explicit opt-ins are included even when offline; the set drops duplicates with the
			// online pass.
			if (entry.state() == JoinState.EXPLICIT_YES) included.add(entry.playerId());
		}

		List<UUID> participants = included.stream()
			.sorted(Comparator.comparing(UUID::toString))
			.toList();
		Set<UUID> connected = participants.stream()
			.filter(online::contains)
			.collect(Collectors.toUnmodifiableSet());
		Map<UUID, String> names = new LinkedHashMap<>();
		for (UUID id : participants) {
			// The online name is preferred, then the stored name, then the UUID text.
			String current = onlinePlayers.get(id);
			names.put(id, current != null
				? current
				: find(id).map(Entry::lastKnownName).orElse(id.toString()));
		}
		return new Snapshot(participants, connected, names);
	}
}
