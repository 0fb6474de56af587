/*
 * Decides room-level voice routing between two players from fixed sets of waiting and
 * match-associated players, returning allow, deny or delegate to later checks.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.Set;
import java.util.UUID;

public record RoomVoiceRoutingSnapshot(
        UUID epoch,
        UUID groupId,
        Set<UUID> waiting,
        Set<UUID> matchAssociated,
        boolean closing,
        Object apiIdentity
) {
    public RoomVoiceRoutingSnapshot {
        // Copied so the record stays immutable; Set.copyOf rejects null sets and null elements.
        waiting = Set.copyOf(waiting);
        matchAssociated = Set.copyOf(matchAssociated);
    }

    public static RoomVoiceRoutingSnapshot publicLobby() {
        return new RoomVoiceRoutingSnapshot(null, null, Set.of(), Set.of(), false, null);
    }

    public enum Decision { ALLOW, DENY, DELEGATE }

    public RoomVoiceRoutingSnapshot.Decision route(final UUID sender, final UUID receiver, final String source, final UUID senderGroup, final UUID receiverGroup) {
        // A null epoch marks the public lobby from publicLobby(), where rooms impose nothing and
        // every pair is delegated.
        if (this.epoch == null) {
            return Decision.DELEGATE;
        } else if (!this.closing && sender != null && receiver != null) {
            // Two waiting players may talk only over group voice inside this room's group; a pair
            // both in the match goes on to further checks, and any other pair is denied. For
            // example, two waiting players using proximity voice get DENY.
            if (this.waiting.contains(sender) && this.waiting.contains(receiver)) {
                if ("group".equals(source) && this.groupId != null && this.groupId.equals(senderGroup) && this.groupId.equals(receiverGroup)) {
                    return Decision.ALLOW;
                } else {
                    return Decision.DENY;
                }
            } else {
                return this.matchAssociated.contains(sender) && this.matchAssociated.contains(receiver) ? Decision.DELEGATE : Decision.DENY;
            }
        } else {
            return Decision.DENY;
        }
    }
}
