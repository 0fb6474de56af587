/*
 * Immutable set of distinct executed players; with returns a new instance and count gives the
 * tally.
 */
package net.dornerex.veiled.game.core;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Distinct executed players counted toward a Demagogue's progress. */
public record DemagogueProgress(Set<UUID> executedPlayers) {
    public DemagogueProgress {
        // The copy is unmodifiable and independent of the caller's collection; Set.copyOf rejects
        // null elements.
        executedPlayers = Set.copyOf(executedPlayers);
    }

    public static DemagogueProgress empty() {
        return new DemagogueProgress(Set.of());
    }

    public DemagogueProgress with(UUID player) {
        LinkedHashSet<UUID> next = new LinkedHashSet<>(executedPlayers);
        // Adding a player already present leaves the count unchanged, so repeat executions count
        // once.
        next.add(player);
        return new DemagogueProgress(next);
    }

    public int count() {
        return executedPlayers.size();
    }
}
