/*
 * Ties one player to the match being observed; the mode alone decides whether observation is
 * administrative.
 */
package net.dornerex.veiled.server.audience;

import java.util.UUID;

import net.dornerex.veiled.game.MatchId;

/// One explicit observer.
public record ObserverEntry(UUID playerId, MatchId matchId, ObserverMode mode) {
    public boolean administrative() {
        return mode == ObserverMode.ADMIN;
    }
}
