/*
 * Finds the instigator leader as the first player in seat order whose starting role was an
 * instigator, and tests a given id against that leader.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class InstigatorLeadership {
    private InstigatorLeadership() {}

    public static Optional<GamePlayer> startingLeader(GameSession session) {
        return session.playersBySeat().stream()
                .filter(player -> player.role() != null)
                .filter(player -> player.role().startingDefinition().archetype() == RoleArchetype.INSTIGATOR)
                .findFirst();
    }

    public static boolean isStartingLeader(GameSession session, UUID playerId) {
        return startingLeader(session).map(GamePlayer::id).filter(playerId::equals).isPresent();
    }
}
