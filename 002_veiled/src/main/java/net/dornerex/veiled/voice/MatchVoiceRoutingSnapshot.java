/*
 * An immutable snapshot of which players belong to one match and who can hear whom. The compact
 * constructor copies every set and every audible entry, so later changes to the caller's
 * collections do not reach a published snapshot. The speak and hear checks build on each other:
 * canTransmit requires maySpeak and mayHear, and mayHear is the same as associatedWithMatch.
 */
package net.dornerex.veiled.voice;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Voice Chat-relevant participant, observer and hearing state for one match. */
public record MatchVoiceRoutingSnapshot(
        Set<UUID> participants,
        Set<UUID> ordinaryObservers,
        Set<UUID> adminObservers,
        Map<UUID, Set<UUID>> audible,
        Set<UUID> pendingSources) {
    public MatchVoiceRoutingSnapshot {
        participants = Set.copyOf(participants);
        ordinaryObservers = Set.copyOf(ordinaryObservers);
        adminObservers = Set.copyOf(adminObservers);
        // Each audible entry maps a source to the set of targets it may reach, and each inner set
        // is copied too.
        audible = audible.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey,
                e -> Set.copyOf(e.getValue())));
        pendingSources = Set.copyOf(pendingSources);
    }
    public static MatchVoiceRoutingSnapshot empty() { return new MatchVoiceRoutingSnapshot(Set.of(), Set.of(), Set.of(), Map.of(), Set.of()); }

    /** Whether the player participates in or observes the match; does not by itself grant hearing. */
    public boolean associatedWithMatch(UUID id) {
        return participants.contains(id) || ordinaryObservers.contains(id) || adminObservers.contains(id);
    }
    /**
     * An ordinary observer can never speak, even when the same UUID is also in participants.
     */
    public boolean maySpeak(UUID id) { return !ordinaryObservers.contains(id) && (participants.contains(id) || adminObservers.contains(id)); }
    public boolean mayHear(UUID id) { return associatedWithMatch(id); }
    /**
     * A source in pendingSources is blocked for every target, and a source with no audible entry
     * falls back to an empty set, so it reaches no one.
     */
    public boolean canTransmit(UUID source, UUID target) {
        return maySpeak(source) && mayHear(target) && !pendingSources.contains(source) && audible.getOrDefault(source, Set.of()).contains(target);
    }
    public boolean canHear(UUID source, UUID target) { return canTransmit(source, target); }
}
