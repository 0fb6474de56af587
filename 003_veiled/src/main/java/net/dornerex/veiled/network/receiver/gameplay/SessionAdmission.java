/*
 * Resolves client-supplied action and prompt handles for the running session by first confirming
 * the payload's match id matches that session and the sender is a participant, then delegating to
 * the session's ClientActionHandles.
 */
package net.dornerex.veiled.network.receiver.gameplay;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.ServerRuntime;

final class SessionAdmission {
    private SessionAdmission() {}

    private static GameSession handleSession(ServerPlayNetworking.Context context, UUID matchId) {
        GameSession session = ServerRuntime.get(context.server()).session();
        // No running session and a mismatched match id both fail as STALE_MATCH before any handle
        // is looked up.
        if (session == null || !session.matchId().value().equals(matchId)) throw new GameRuleException("STALE_MATCH");
        session.requireParticipant(context.player().getUUID());
        return session;
    }

    static UUID actionHandle(ServerPlayNetworking.Context context, UUID matchId, int round, UUID handle) {
        GameSession session = handleSession(context, matchId);
        // require checks the match id again against the one captured when the handle table was
        // created.
        return ClientActionHandles.forSession(session).require(session, context.player().getUUID(), round, handle);
    }

    static UUID promptHandle(ServerPlayNetworking.Context context, UUID matchId, UUID handle) {
        GameSession session = handleSession(context, matchId);
        return ClientActionHandles.forSession(session)
                .requirePrompt(session, context.player().getUUID(), handle);
    }
}
