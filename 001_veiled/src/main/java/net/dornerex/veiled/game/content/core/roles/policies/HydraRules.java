/*
 * Helpers that locate the hydra holder, stored as a player id in session memory, and list living
 * accomplices.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class HydraRules {
    private HydraRules() {}

    public static Optional<GamePlayer> activeHolder(GameSession session) {
        // The remembered id counts only if it resolves to a player whose current role id is still
        // hydra. A holder who changed role or has no role is treated as absent.
        return session.memory().get(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER).map(session::findPlayer)
                .filter(player -> player.role() != null && player.role().definition().id().equals("hydra"));
    }

    public static Optional<GamePlayer> activeLivingHolder(GameSession session) {
        return activeHolder(session).filter(GamePlayer::alive);
    }

    public static boolean isActiveHolder(GameSession session, UUID player) {
        return activeHolder(session).map(GamePlayer::id).filter(player::equals).isPresent();
    }

    /**
     * Accomplices are returned in seat order; players with no role are skipped.
     */
    public static List<GamePlayer> livingAccomplices(GameSession session) {
        return session.playersBySeat().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.role() != null)
                .filter(player -> player.role().definition().archetype() == RoleArchetype.ACCOMPLICE)
                .toList();
    }
}
