/*
 * Holds an immutable set of muted player ids. Set.copyOf detaches it from the caller's set and
 * throws on a null set or null element.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.Set;
import java.util.UUID;

public record VoiceModerationSnapshot(Set<UUID> mutedPlayers) {
    public VoiceModerationSnapshot {
        mutedPlayers = Set.copyOf(mutedPlayers);
    }

    public static VoiceModerationSnapshot empty() {
        return new VoiceModerationSnapshot(Set.of());
    }

    public boolean muted(UUID playerId) {
        return mutedPlayers.contains(playerId);
    }
}
