/*
 * Identifies one death in a match by match id and a non-negative sequence.
 */
package net.dornerex.veiled.game.mechanics.death.model;

import java.util.UUID;

public record DeathEventId(UUID matchId, long sequence) {
    public DeathEventId {
        if (matchId == null || sequence < 0L) throw new IllegalArgumentException("Invalid death event identity");
    }
}
