package net.dornerex.veiled.network;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.network.view.MatchClockView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PrivatePlayerView;
import net.dornerex.veiled.network.view.PublicMatchView;

/** Pairs the latest public and private match projections into a combined player view. */
public final class MatchSnapshots {
    /**
     * Latest accepted public and private snapshots. A private snapshot is dropped once the public
     * one moves to another match.
     */
    private PublicMatchView shared;
    private PrivatePlayerView own;
    private final Set<UUID> ended = new HashSet<>();

    /** Returns a combined view when the accepted public snapshot completes a pair, otherwise null. */
    public PlayerGameView receive(PublicMatchView next) {
        // Packets for ended matches are dropped so late deliveries cannot revive them.
        if (ended.contains(next.matchId())) return null;
        // Stale or duplicate revision of the current match.
        if (shared != null && shared.matchId().equals(next.matchId()) && shared.revision() >= next.revision()) {
            return null;
        }
        // A public snapshot for a different match ends the previous one, so its late packets are
        // ignored, and drops the private snapshot that belonged to it.
        if (shared != null && !shared.matchId().equals(next.matchId())) {
            ended.add(shared.matchId());
            own = null;
        }
        shared = next;
        return assemble();
    }

    /**
     * Returns a combined view when the accepted private snapshot completes a pair, otherwise null. Snapshots for
     * another viewer, an ended match or a match other than the current public one are ignored.
     */
    public PlayerGameView receive(PrivatePlayerView next, UUID localPlayerId) {
        if (ended.contains(next.matchId()) || !localPlayerId.equals(next.viewerId())) return null;
        // With no public snapshot yet, any match is accepted. Otherwise, a private snapshot for
        // another match is discarded, not kept for later.
        if (shared != null && !shared.matchId().equals(next.matchId())) return null;
        if (own != null && own.matchId().equals(next.matchId()) && own.revision() >= next.revision()) return null;
        own = next;
        return assemble();
    }

    /** Applies a clock update to the current public snapshot. */
    public PlayerGameView receive(MatchClockView clock) {
        if (ended.contains(clock.matchId())) return null;
        PublicMatchView updated = clock.applyTo(shared);
        // An unchanged reference counts as no update and yields null.
        if (updated == shared) return null;
        shared = updated;
        return assemble();
    }

    private PlayerGameView assemble() {
        // Public and private packets may be delivered in either order; completion is order-insensitive.
        return (shared != null && own != null
                && shared.matchId().equals(own.matchId())
                && shared.revision() == own.publicRevision()
                && own.sampledTick() >= shared.sampledTick())
                ? own.combine(shared)
                : null;
    }

    /**
     * Ended ids are kept until clear, so later packets for this match stay ignored.
     */
    public void end(UUID matchId) {
        ended.add(matchId);
        if (shared != null && shared.matchId().equals(matchId)) shared = null;
        if (own != null && own.matchId().equals(matchId)) own = null;
    }

    /**
     * Forgetting ended ids means packets for those matches are accepted again.
     */
    public void clear() {
        shared = null;
        own = null;
        ended.clear();
    }
}
