/*
 * Issues one readiness token per roster player for a single match and records each player's first
 * valid acknowledgement. request hands out the token, accept checks it together with the match id
 * and the client's reported state, and forget discards both the token and the acknowledgement, so
 * the next request issues a fresh token.
 */
package net.dornerex.veiled.server.connection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class ClientReadinessTracker {
    private final UUID match;
    private final Set<UUID> roster;
    private final Map<UUID, Long> tokens = new HashMap<>();
    private final Set<UUID> acknowledged = new HashSet<>();
    /**
     * Starts at a random value; each new token is the value after the last one issued, wrapping on
     * long overflow.
     */
    private long sequence = ThreadLocalRandom.current().nextLong();

    public ClientReadinessTracker(UUID match, Collection<UUID> roster) {
        this.match = match;
        this.roster = Set.copyOf(roster);
    }

    public Long token(UUID player) {
        return tokens.get(player);
    }

    public boolean acknowledged(UUID player) {
        return acknowledged.contains(player);
    }

    public long request(UUID player) {
        if (!roster.contains(player)) {
            throw new IllegalArgumentException("Player is outside startup roster");
        }
        // A player keeps the same token across repeated requests until forget removes it.
        return tokens.computeIfAbsent(player, ignored -> ++sequence);
    }

    public void forget(UUID player) {
        tokens.remove(player);
        acknowledged.remove(player);
    }

    public boolean accept(
            UUID player,
            UUID match,
            long token,
            boolean initialized,
            boolean connected,
            boolean insideRuntime,
            boolean waiting
    ) {
        // A player never issued a token fails here, since the missing entry is null and never
        // equals the boxed token.
        if (!this.match.equals(match)
                || !roster.contains(player)
                || !initialized
                || !connected
                || !insideRuntime
                || !waiting
                || !Objects.equals(tokens.get(player), token)) {
            return false;
        }
        // True only for the first successful acknowledgement; a repeat returns false.
        return acknowledged.add(player);
    }
}
