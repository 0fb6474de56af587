/*
 * Immutable record of one player's observation, giving the match, the mode and the observer
 * session id; all four fields must be non-null, and only ADMIN mode counts as administrative.
 */
package net.dornerex.veiled.server.audience;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.game.session.state.MatchId;

public record ObserverEntry(UUID playerId, MatchId matchId, ObserverMode mode, UUID observerSessionId)
{
    public ObserverEntry
    {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(matchId);
        Objects.requireNonNull(mode);
        Objects.requireNonNull(observerSessionId);
    }
    
    public boolean administrative()
    {
        return mode == ObserverMode.ADMIN;
    }
}
