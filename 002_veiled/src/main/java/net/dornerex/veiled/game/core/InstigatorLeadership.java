/*
 * Finds the first player in seat order whose starting role definition has the INSTIGATOR
 * archetype, so later role changes do not move leadership. isStartingLeader compares a given id
 * with that player.
 */
package net.dornerex.veiled.game.core;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;

/** Uses the original character as Instigator regardless of later card changes. */
public final class InstigatorLeadership {
    private InstigatorLeadership() {
    }

    public static Optional<GamePlayer> startingLeader(GameSession session) {
        // Uses startingDefinition rather than the current one; if several players started as
        // Instigator, the lowest seat wins.
        return session.playersBySeat().stream()
                .filter(player -> player.role() != null)
                .filter(player -> player.role().startingDefinition().archetype()
                        == net.dornerex.veiled.game.role.RoleArchetype.INSTIGATOR)
                .findFirst();
    }

    public static boolean isStartingLeader(GameSession session, UUID playerId) {
        // False when no player started as Instigator.
        return startingLeader(session).map(GamePlayer::id)
                .filter(playerId::equals).isPresent();
    }
}
