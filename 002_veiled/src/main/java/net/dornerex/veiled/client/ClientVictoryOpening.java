/*
 * tryOpen is meant to be called repeatedly until the conditions hold; request stores the match and
 * tries at once. The pending match is dropped when clear is called or when a game view is active
 * at the time of a try.
 */
package net.dornerex.veiled.client;

import java.util.UUID;

import net.dornerex.veiled.client.screen.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.LetterKind;
import net.minecraft.client.Minecraft;

/**
 * Opens the summary letter once the match result and book reference are known,
 * unless a new game view is already active.
 */
public final class ClientVictoryOpening {
    private static UUID pendingMatch;

    private ClientVictoryOpening() {
    }

    public static void request(UUID matchId, Minecraft client) {
        pendingMatch = matchId;
        tryOpen(client);
    }

    public static void tryOpen(Minecraft client) {
        if (pendingMatch == null) return;
        // An active game view means play has resumed, so the request is discarded rather than
        // deferred.
        if (ClientGameState.view() != null) {
            pendingMatch = null;
            return;
        }
        if (ClientGameState.lastResult() == null
                || ClientBookReferenceState.view() == null
                || client.player == null) return;
        // Cleared before opening so the letter opens only once per request.
        pendingMatch = null;
        client.gui.setScreen(new BookAndLetterScreen(
                client.player, null, LetterKind.SUMMARY));
    }

    public static void clear() {
        pendingMatch = null;
    }
}
