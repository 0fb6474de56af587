/*
 * Holds the client's copy of match audience data: a presence snapshot naming the match, its
 * dimension, each player's presence and the local observer mode, plus the latest public match view
 * for an observer. Presence snapshots drive resets. Match views and clock updates are taken only
 * while the local player observes that same match. Ending or clearing the match wipes all of it
 * together with the local player's portal-collision state.
 */
package net.dornerex.veiled.client;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.screen.ObserverScreen;
import net.dornerex.veiled.network.payload.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.view.MatchClockView;
import net.dornerex.veiled.network.view.PlayerPresence;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.dornerex.veiled.server.ObserverPortalCollisionPolicy;
import net.dornerex.veiled.server.audience.ObserverMode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

public final class ClientAudienceState {
    private static UUID match;
    private static Identifier dimension;
    private static Map<UUID, PlayerPresence> players = Map.of();
    private static ObserverMode localMode;
    private static PublicMatchView view;
    /**
     * Nanosecond timestamp of when the current view was stored. remainingTicks counts down from
     * it.
     */
    private static long sampledAt;

    private ClientAudienceState() {}

    public static void receive(PlayerPresenceSnapshotPayload payload) {
        // A different match or a changed observer mode drops the cached view and the local
        // collision state before the new snapshot is applied.
        if (!Objects.equals(match, payload.matchId())
                || localMode != payload.localObserverMode()) {
            view = null;
            if (Minecraft.getInstance().player != null) {
                ObserverPortalCollisionPolicy.clear(Minecraft.getInstance().player);
            }
        }
        match = payload.matchId();
        dimension = payload.dimension();
        players = payload.players();
        localMode = payload.localObserverMode();
        if (localMode != null) {
            ClientUiState.acceptMatch(match);
        }
        // Once the local player no longer observes, an open observer screen is closed.
        if (localMode == null && Minecraft.getInstance().gui.screen() instanceof ObserverScreen) {
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    public static void receive(PublicMatchView next) {
        // A view is accepted only while observing, and only for the match named by the last
        // presence snapshot.
        if (localMode == null || !next.matchId().equals(match)) {
            return;
        }
        // Older revisions are dropped. An equal revision still replaces the view and restarts the
        // tick countdown.
        if (view != null && view.revision() > next.revision()) {
            return;
        }
        view = next;
        ClientUiState.acceptMatch(next.matchId());
        sampledAt = System.nanoTime();
    }

    public static void receive(MatchClockView clock) {
        if (localMode == null || view == null) {
            return;
        }
        PublicMatchView next = clock.applyTo(view);
        // The identity check skips the store when the clock left the view unchanged, so sampledAt
        // is not reset.
        if (next != view) {
            receive(next);
        }
    }

    public static PlayerPresence presence(UUID id) {
        // A player missing from the snapshot counts as being in the lobby.
        return players.getOrDefault(id, PlayerPresence.LOBBY);
    }

    public static boolean isOrdinaryObserver(UUID id) {
        return presence(id) == PlayerPresence.OBSERVER;
    }

    public static boolean isObserving(UUID id) {
        return presence(id) == PlayerPresence.OBSERVER
                || presence(id) == PlayerPresence.ADMIN_OBSERVER;
    }

    public static boolean isLocalOrdinaryObserver() {
        return localMode == ObserverMode.NORMAL;
    }

    public static boolean observing() {
        return localMode != null;
    }

    public static ObserverMode mode() {
        return localMode;
    }

    public static ClientObserverView view() {
        return view != null && localMode != null
                ? new ClientObserverView(view, localMode)
                : null;
    }

    public static long remainingTicks() {
        // A negative ticksRemaining means the view carries no countdown, reported as -1.
        if (view == null || view.ticksRemaining() < 0) {
            return -1;
        }
        // One tick every 50 ms since the view was sampled
        long elapsed = (System.nanoTime() - sampledAt) / 50_000_000L;
        // Example: 200 ticks stored and 3.2 seconds elapsed makes 64 elapsed ticks, giving 136.
        // The result is clamped at zero.
        return Math.max(0, view.ticksRemaining() - elapsed);
    }

    public static boolean inObservedMatch() {
        ClientLevel level = Minecraft.getInstance().level;
        // True only while observing a known match and while the loaded level's dimension equals
        // the snapshot's dimension.
        return match != null
                && localMode != null
                && level != null
                && level.dimension().identifier().equals(dimension);
    }

    public static boolean ended(UUID id) {
        // Ignores ids other than the current match. It reads the observer flag before clear()
        // nulls the mode and returns whether the local player had been observing.
        if (!Objects.equals(match, id)) {
            return false;
        }
        boolean observing = localMode != null;
        clear();
        return observing;
    }

    public static void clear() {
        match = null;
        dimension = null;
        players = Map.of();
        localMode = null;
        view = null;
        if (Minecraft.getInstance().player != null) {
            ObserverPortalCollisionPolicy.clear(Minecraft.getInstance().player);
        }
    }
}
