/*
 * Immutable record of a player's lobby transfer: the destination, the lobby availability
 * generation it was computed from, and whether it is pending or placed. The constructor rejects
 * null fields and negative generations.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Objects;

import net.dornerex.veiled.server.lobby.LobbyAvailability;
import net.minecraft.server.level.ServerPlayer;

public record ParticipantPlacement(ServerPlayer player,
                                   LobbyAvailability.Destination destination,
                                   long preparationGeneration,
                                   State state) {
    public ParticipantPlacement {
        Objects.requireNonNull(player);
        Objects.requireNonNull(destination);
        Objects.requireNonNull(state);
        if (preparationGeneration < 0L) {
            throw new IllegalArgumentException("Negative preparation generation");
        }
    }

    public enum State {
        PENDING, PLACED
    }
}
