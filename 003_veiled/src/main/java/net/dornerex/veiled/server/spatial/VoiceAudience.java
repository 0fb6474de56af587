/*
 * Immutable voice audience of one context: three role groups of players plus the membership epoch
 * of each player.
 */
package net.dornerex.veiled.server.spatial;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record VoiceAudience(
    List<ServerPlayer> participants,
    List<ServerPlayer> observers,
    List<ServerPlayer> administrators,
    Map<UUID, Long> membershipEpochs
) {
    /**
     * Copies every list and the map, then rejects any player listed twice within a group or across
     * groups, or missing from membershipEpochs. Extra epoch entries are allowed.
     */
    public VoiceAudience {
        participants = List.copyOf(participants);
        observers = List.copyOf(observers);
        administrators = List.copyOf(administrators);
        membershipEpochs = Map.copyOf(membershipEpochs);
        HashSet<UUID> ids = new HashSet<>();
        for (List<ServerPlayer> group : List.of(participants, observers, administrators))
            for (ServerPlayer player : group)
                if (!ids.add(player.getUUID()) || !membershipEpochs.containsKey(player.getUUID()))
                    throw new IllegalArgumentException("Invalid voice audience");
    }
}
