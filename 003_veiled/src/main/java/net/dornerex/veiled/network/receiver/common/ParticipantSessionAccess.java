/*
 * Static guards that return the server's current game session only when it belongs to the given
 * match and includes the given player, and throw IllegalStateException otherwise. requirePhysical
 * then also requires that the player may currently mutate physical items.
 */
package net.dornerex.veiled.network.receiver.common;

import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ParticipantSessionAccess {
    private ParticipantSessionAccess() {
    }

    /**
     * A missing session and a different match raise the same message, and the participant check
     * runs only after the match check passes.
     */
    public static GameSession require(MinecraftServer server, UUID matchId, UUID playerId) {
        GameSession session = ServerRuntime.get(server).session();
        if (session == null || !session.matchId().value().equals(matchId)) {
            throw new IllegalStateException("Match is not active");
        }
        session.requireParticipant(playerId);
        return session;
    }

    public static GameSession requirePhysical(ServerPlayer player, UUID matchId) {
        GameManager manager = ServerRuntime.get(player.level().getServer());
        // The match and participant checks run first, so the physical-mutation test only sees a
        // session that already passed them.
        GameSession session = require(player.level().getServer(), matchId, player.getUUID());
        if (!MatchPhysicalAccess.mutation(manager, session, player)) {
            throw new IllegalStateException("Item interaction unavailable");
        }
        return session;
    }
}
