package net.dornerex.veiled.game.knowledge.information.lunatic;

import java.util.Objects;
import java.util.UUID;

/**
 * Links one lunatic episode to the player who sees its decisions, stamped with its creation round
 * and tick.
 */
public record ObservationBinding(UUID id,LunaticEpisode source,UUID observerPlayerId,int createdRound,long createdTick){
    public ObservationBinding{Objects.requireNonNull(id);Objects.requireNonNull(source);Objects.requireNonNull(observerPlayerId);
        // A lunatic cannot observe its own decisions.
        if(source.playerId().equals(observerPlayerId))throw new IllegalArgumentException("Self observation");}
}
