/*
 * An immutable set of muted player UUIDs. The constructor copies the given set, so later changes
 * by the publisher do not show through.
 */
package net.dornerex.veiled.voice;

import java.util.Set;
import java.util.UUID;

public record VoiceModerationSnapshot(Set<UUID> mutedPlayers) {
    public VoiceModerationSnapshot { mutedPlayers = Set.copyOf(mutedPlayers); }
    public static VoiceModerationSnapshot empty() { return new VoiceModerationSnapshot(Set.of()); }
    public boolean muted(UUID id) { return mutedPlayers.contains(id); }
}
