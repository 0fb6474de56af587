/*
 * Reads Hydra state from a session. The active holder is a player id stored in session memory and
 * counts only while that player's current role is hydra. livingAccomplices filters seated players
 * by liveness and by the ACCOMPLICE archetype.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;

/** Lookups for Hydra's active holder and the living Accomplices. */
public final class HydraRules {
    private HydraRules() {
    }

    public static Optional<GamePlayer> activeHolder(GameSession session) {
        // Empty when no id is stored, when the id maps to no player, when the player has no role,
        // or when they no longer hold the hydra role.
        return session.memory().get(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER)
                .map(session::findPlayer)
                .filter(player -> player.role() != null
                        && player.role().definition().id().equals("hydra"));
    }

    public static Optional<GamePlayer> activeLivingHolder(GameSession session) {
        // Same as activeHolder, but empty once the holder is dead.
        return activeHolder(session).filter(GamePlayer::alive);
    }

    public static boolean isActiveHolder(GameSession session, UUID player) {
        // False whenever there is no active holder.
        return activeHolder(session).map(GamePlayer::id).filter(player::equals).isPresent();
    }

    /** Every living player whose current role is an Accomplice, in seat order. */
    public static List<GamePlayer> livingAccomplices(GameSession session) {
        // Players without an assigned role are skipped before their archetype is read.
        return session.playersBySeat().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.role() != null)
                .filter(player -> player.role().definition().archetype()
                        == net.dornerex.veiled.game.role.RoleArchetype.ACCOMPLICE)
                .toList();
    }
}
