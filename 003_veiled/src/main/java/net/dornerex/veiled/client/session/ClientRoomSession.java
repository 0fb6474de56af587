/*
 * Tracks the client's room connection as a phase plus a generation token. Every state change
 * happens on the client thread, and checkThread throws otherwise. begin starts a private room
 * attempt owned by a caller, bind attaches the network connection, and accept moves between
 * private room and active match from server views. beginClosing and disconnected wind the session
 * down. Callers keep the returned Token and later test it with owns or ownsAttempt, so work from
 * an older attempt or connection is ignored once the generation moves on.
 */
package net.dornerex.veiled.client.session;

import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

public final class ClientRoomSession {
    public enum Phase { CONNECTING, AWAITING_ROOM, PRIVATE_ROOM, ACTIVE_MATCH, CLOSING, CLOSED }
    /**
     * Tokens are equal exactly when their generations are equal.
     */
    public record Token(long generation) {}

    /**
     * Only ever incremented; each begin, and each bind not preceded by begin, takes the next
     * value.
     */
    private static long generation;
    /**
     * token and connection are volatile because their read methods do not check the thread.
     */
    private static volatile Token token = new Token(0);
    private static volatile Connection connection;
    private static Object attempt;
    private static boolean privateIntent;
    private static Phase phase = Phase.CLOSED;

    private ClientRoomSession() {}

    /**
     * Marks private intent, clears any bound connection, and restarts feature lifecycles by
     * closing then reopening them.
     */
    public static Token begin(Object owner) {
        checkThread();
        token = new Token(++generation);
        connection = null;
        attempt = owner;
        privateIntent = true;
        phase = Phase.CONNECTING;
        ClientFeatureLifecycles.connectionClosed(Minecraft.getInstance());
        ClientFeatureLifecycles.connectionOpened();
        return token;
    }

    public static void bind(Connection source) {
        checkThread();
        // Rebinding the connection already held is a no-op.
        if (source == connection) return;
        // A bind that does not directly follow begin gets a new generation and loses private
        // intent: begin then bind(A) keeps the generation, but a later bind(B) advances it.
        if (phase != Phase.CONNECTING || connection != null) {
            token = new Token(++generation);
            privateIntent = false;
            attempt = null;
            // A connection not started by begin() gets a new generation and fresh feature lifecycles.
            ClientFeatureLifecycles.connectionClosed(Minecraft.getInstance());
            ClientFeatureLifecycles.connectionOpened();
        }
        connection = source;
        // After begin, the session waits for a room view in AWAITING_ROOM; otherwise it stays
        // CONNECTING.
        phase = privateIntent ? Phase.AWAITING_ROOM : Phase.CONNECTING;
    }

    /**
     * Returns null for any other connection, so a stale connection gets no token.
     */
    public static Token token(Connection source) {
        return source == connection ? token : null;
    }

    public static Token token() { return token; }

    public static Phase phase() { return phase; }

    /**
     * owner and connection are compared by identity, and a closing or closed session owns nothing.
     */
    public static boolean ownsAttempt(Token expected, Object owner) {
        return token.equals(expected) && attempt == owner
            && phase != Phase.CLOSING && phase != Phase.CLOSED;
    }

    public static boolean owns(Token expected, Connection source) {
        return expected != null && expected.equals(token) && source == connection
            && phase != Phase.CLOSING && phase != Phase.CLOSED;
    }

    public static boolean currentConnection(Connection source) { return source == connection; }

    public static void accept(RoomView view) {
        checkThread();
        // Any waiting mode other than a private room is treated as an active match.
        if (view.mode() != WaitingMode.PRIVATE_ROOM) {
            privateIntent = false;
            phase = Phase.ACTIVE_MATCH;
            return;
        }
        privateIntent = true;
        phase = view.surface() == PlayerSurface.ACTIVE_PARTICIPANT
            || view.surface() == PlayerSurface.ACTIVE_OBSERVER
            ? Phase.ACTIVE_MATCH : Phase.PRIVATE_ROOM;
    }

    /**
     * In AWAITING_ROOM, presentation is needed only once a level exists.
     */
    public static boolean requiresPresentation() {
        return privateIntent && (phase == Phase.PRIVATE_ROOM
            || phase == Phase.AWAITING_ROOM && Minecraft.getInstance().level != null);
    }

    /**
     * A stale token is ignored. The token itself is kept, but owns and ownsAttempt turn false once
     * the phase is CLOSING.
     */
    public static void beginClosing(Token expected) {
        checkThread();
        if (!token.equals(expected)) return;
        phase = Phase.CLOSING;
        RoomNavigation.releaseTransientScreens();
    }

    /**
     * Resets only for the bound connection and reports whether it did; the token and generation
     * are left as they were.
     */
    public static boolean disconnected(Connection source) {
        checkThread();
        if (source != connection) return false;
        phase = Phase.CLOSED;
        connection = null;
        attempt = null;
        privateIntent = false;
        RoomNavigation.clear();
        return true;
    }

    static void checkThread() {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Room session requires the client thread");
        }
    }
}
