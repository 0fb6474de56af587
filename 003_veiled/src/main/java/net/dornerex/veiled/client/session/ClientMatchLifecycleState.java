/*
 * Keeps the newest match lifecycle payload, ordered by revision, and answers whether the client is
 * leaving a match.
 */
package net.dornerex.veiled.client.session;

import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.network.payload.match.MatchLifecyclePayload;

public final class ClientMatchLifecycleState {
    private static MatchLifecyclePayload current;
    private ClientMatchLifecycleState() {}
    public static boolean update(MatchLifecyclePayload next) {
        // The first payload is always taken. For example, with revision 5 stored, 5 or 4 is
        // rejected and 6 is accepted.
        if (current != null && next.revision() <= current.revision()) return false;
        current = next;
        return true;
    }
    public static MatchLifecyclePayload current() { return current; }
    /**
     * Ignores the match id, unlike leaving.
     */
    public static boolean returningToLobby() {
        return current != null && current.lifecycle() == MatchClientLifecycle.RETURNING_TO_LOBBY;
    }
    /**
     * True only for the stored match while it is in RETURNING_TO_LOBBY or WAITING.
     */
    public static boolean leaving(java.util.UUID matchId) {
        return current != null && current.matchId().equals(matchId)
                && (current.lifecycle() == MatchClientLifecycle.RETURNING_TO_LOBBY
                || current.lifecycle() == MatchClientLifecycle.WAITING);
    }
    /**
     * After a clear, the next payload is accepted whatever its revision.
     */
    public static void clear() { current = null; }
}
