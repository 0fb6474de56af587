package net.dornerex.veiled.game.presentation;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Publicly revealed life state, which may differ from the actual one until revealed. */
public final class PublicLifeState {
    /**
     * Holds only revealed deaths. Any id not in the set, including one never seen, reads as alive.
     */
    private final Set<UUID> dead = new HashSet<>();

    public boolean alive(UUID playerId) {
        return !dead.contains(playerId);
    }

    public void reveal(UUID playerId, boolean actuallyAlive) {
        if (actuallyAlive) dead.remove(playerId);
        else dead.add(playerId);
    }

    /**
     * After clearing, every player reads as alive again.
     */
    public void clear() {
        dead.clear();
    }
}
