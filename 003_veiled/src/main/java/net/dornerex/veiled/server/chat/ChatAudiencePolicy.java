/*
 * Decides whether a chat message from one member reaches another, where each member carries a
 * kind, an optional match id and an active flag.
 */
package net.dornerex.veiled.server.chat;

import java.util.Objects;
import java.util.UUID;

public final class ChatAudiencePolicy
{
    private ChatAudiencePolicy()
    {
    }
    
    public enum Kind
    {
        PARTICIPANT,
        OBSERVER,
        ADMIN_OBSERVER,
        OTHER
    }
    
    public record Member(UUID playerId, UUID matchId, Kind kind, boolean active)
    {
        public Member
        {
            Objects.requireNonNull(playerId);
            Objects.requireNonNull(kind);
            // An active observer needs a match id because mayDeliver compares it with the
            // target's, while participants and others may leave it null.
            if(active && observerKind(kind) && matchId == null)
                throw new IllegalArgumentException("Active observer requires a match");
        }
        
        public boolean observer()
        {
            return observerKind(kind);
        }
    }
    
    private static boolean observerKind(Kind kind)
    {
        return kind == Kind.OBSERVER || kind == Kind.ADMIN_OBSERVER;
    }
    
    public static boolean mayDeliver(Member source, Member target, boolean publicMessage, boolean localAudienceAllows)
    {
        Objects.requireNonNull(source);
        Objects.requireNonNull(target);
        // Public messages and messages to oneself pass regardless of kind or activity; otherwise
        // both sides must be active, and non-observer senders defer to the caller's local audience
        // result.
        if(publicMessage || source.playerId().equals(target.playerId()))
            return true;
        if(!source.active() || !target.active())
            return false;
        // Observers only reach other observers of the same match
        if(source.observer())
            return target.observer() && source.matchId().equals(target.matchId());
        return localAudienceAllows;
    }
}
