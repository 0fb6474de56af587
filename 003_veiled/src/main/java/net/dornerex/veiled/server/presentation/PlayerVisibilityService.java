package net.dornerex.veiled.server.presentation;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.audience.ObserverEntry;

/**
 * Prevents cross-match player entity tracking and hides players while they are being prepared.
 */
public final class PlayerVisibilityService {
    private final MatchAudienceService audience;
    private final Set<UUID> preparing = new HashSet<>();

    public PlayerVisibilityService(MatchAudienceService audience) {
        this.audience = audience;
    }

    /**
     * Returns whether a player may track another player entity.
     *
     * @param subject entity being tracked
     * @param viewer player deciding whether to track it
     */
    public boolean mayTrack(UUID subject, UUID viewer) {
        // A preparing subject is hidden from every viewer, administrators included.
        if (preparing.contains(subject)) return false;
        ObserverEntry record = audience.find(subject).orElse(null);
        // Subjects without an audience entry, or with an administrative entry, are visible to
        // everyone.
        if (record == null || record.administrative()) return true;
        // Otherwise only viewers in the same match may track the subject. A viewer without an
        // audience entry may not.
        return audience.find(viewer)
                .map(other -> other.matchId().equals(record.matchId()))
                .orElse(false);
    }

    /**
     * Marks an account as preparing and blocks others from tracking it.
     */
    public void prepare(UUID player) {
        preparing.add(player);
    }

    /**
     * Clears the preparation mark and permits normal visibility evaluation for the account.
     */
    public void prepared(UUID player) {
        preparing.remove(player);
    }
}
