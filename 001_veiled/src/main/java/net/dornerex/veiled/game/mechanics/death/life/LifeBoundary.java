/*
 * Captures a player's id and life revision so that later code can check the same life is still
 * running; sameLivingLife fails once the player is dead or lifeRevision has moved, e.g. from 3 to
 * 4.
 */
package net.dornerex.veiled.game.mechanics.death.life;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.participant.player.GamePlayer;

public record LifeBoundary(UUID playerId, long revision) {
    public LifeBoundary {
        Objects.requireNonNull(playerId, "playerId");
    }

    public static LifeBoundary capture(GamePlayer player) {
        return new LifeBoundary(player.id(), player.lifeRevision());
    }

    public boolean sameLivingLife(GamePlayer player) {
        return playerId.equals(player.id()) && player.alive() && revision == player.lifeRevision();
    }
}
