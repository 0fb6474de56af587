/*
 * Decides whether one player may be tracked by another. Subjects marked as preparing are hidden
 * from every viewer. Non-administrative observers are seen only by observers of the same match,
 * and all other subjects are visible. Only prepared removes a subject from the preparing set.
 */
package net.dornerex.veiled.server;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.audience.ObserverEntry;

/**
 * A non-administrative observer is only tracked by viewers observing the same match.
 */
public final class PlayerVisibilityService {

    private final MatchAudienceService audience;
    private final Set<UUID> preparing = new HashSet<>();

    public PlayerVisibilityService(MatchAudienceService audience) {
        this.audience = audience;
    }

    public boolean mayTrack(UUID subject, UUID viewer) {
        if (preparing.contains(subject)) {
            return false;
        }
        ObserverEntry entry = audience.find(subject).orElse(null);
        // A viewer with no observer entry, such as a match player, gets false here.
        if (entry != null && !entry.administrative()) {
            return audience.find(viewer)
                    .map(observer -> observer.matchId().equals(entry.matchId()))
                    .orElse(false);
        }
        return true;
    }

    void prepare(UUID subject) {
        preparing.add(subject);
    }

    void prepared(UUID subject) {
        preparing.remove(subject);
    }
}
