/*
 * Snapshot of the checks that decide whether a player's observer association is still valid,
 * tested against a room epoch, match and association id.
 */
package net.dornerex.veiled.server.observer;

import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.audience.ObserverEntry;

public record ObserverAccessFrame(UUID roomEpoch, GameSession session, ObserverEntry entry, boolean currentConnection,
                                  boolean currentMatchLevel, boolean evacuationPending, boolean matchTerminating,
                                  boolean administrativePermission) {
    /**
     * An administrative entry also needs administrative permission; a normal entry ignores that
     * flag.
     */
    boolean authorized() {
        return session != null
            && currentConnection
            && currentMatchLevel
            && !evacuationPending
            && !matchTerminating
            && !session.finished()
            && entry != null
            && entry.matchId().equals(session.matchId())
            && (!entry.administrative() || administrativePermission);
    }

    /**
     * authorized() runs first, so session and entry are known non-null before they are
     * dereferenced below.
     */
    public boolean matches(UUID room, UUID match, UUID association) {
        return authorized()
            && roomEpoch.equals(room)
            && session.matchId().value().equals(match)
            && entry.observerSessionId().equals(association);
    }
}
