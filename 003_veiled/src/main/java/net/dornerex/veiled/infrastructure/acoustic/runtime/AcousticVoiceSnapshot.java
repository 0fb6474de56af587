/*
 * Immutable picture of a voice session: the participants, which listeners each speaker reaches,
 * which source and profile pairs are still pending, and the voice mix for each speaker and
 * listener pair. The two shorter constructors fill the missing parts with empty collections, so
 * only a snapshot built with the full constructor can carry mixes.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public record AcousticVoiceSnapshot(
        Set<UUID> participants,
        Map<UUID, Set<UUID>> audible,
        Set<AcousticSourceProfile> pendingProfiles,
        Map<UUID, Map<UUID, AcousticVoiceMix>> mixes
) {
    public AcousticVoiceSnapshot(Set<UUID> participants, Map<UUID, Set<UUID>> audible, Set<AcousticSourceProfile> pendingProfiles) {
        this(participants, audible, pendingProfiles, Map.of());
    }

    public AcousticVoiceSnapshot(Set<UUID> participants, Map<UUID, Set<UUID>> audible) {
        this(participants, audible, Set.of());
    }

    /**
     * Every outer and inner collection is copied into an unmodifiable one, so later edits to the
     * caller's maps or sets do not show through; the copy methods throw NullPointerException on
     * null keys, values or elements.
     */
    public AcousticVoiceSnapshot {
        mixes = mixes.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                entry -> Map.copyOf(entry.getValue())));
        participants = Set.copyOf(participants);
        pendingProfiles = Set.copyOf(pendingProfiles);
        audible = audible.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> Set.copyOf(entry.getValue())));
    }

    public static AcousticVoiceSnapshot empty() {
        return new AcousticVoiceSnapshot(Set.of(), Map.of());
    }

    /**
     * Only the exact source and profile combination counts; a pending source under another profile
     * returns false.
     */
    public boolean pending(UUID source, AcousticListeningProfile profile) {
        return pendingProfiles.contains(new AcousticSourceProfile(source, profile));
    }

    public Set<UUID> pendingSources() {
        return pendingProfiles.stream().map(AcousticSourceProfile::source).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * True only when at least one mix is present; a snapshot built by a shorter constructor, or
     * one with no pairs, is never terminal.
     */
    public boolean terminal() {
        return !mixes.isEmpty();
    }

    /**
     * Directional: audible is keyed by speaker, so this checks the speaker's reach, and a speaker
     * missing from the map hears as nobody.
     */
    public boolean canHear(UUID speaker, UUID listener) {
        return audible.getOrDefault(speaker, Set.of()).contains(listener);
    }

}
