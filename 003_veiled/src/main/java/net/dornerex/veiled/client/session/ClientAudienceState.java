/*
 * Holds the client's picture of match observation. Presence snapshots set the match, dimension,
 * player presences and local observer mode, while public match views and clock updates feed an
 * ordered snapshot and a countdown. A presence snapshot that arrives before the room is known is
 * kept until roomUpdated replays it. A change of match, mode or observer session resets history,
 * voice, diagram, meeting and portal-collision state.
 */
package net.dornerex.veiled.client.session;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.client.history.ClientMatchHistory;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.observer.ClientObserverMeetingState;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.screen.diagram.ClientDiagramModels;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.voice.VeiledSpatialVoice;
import net.dornerex.veiled.network.payload.match.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.MatchClockView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPresence;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.world.spatial.ObserverPortalCollisionPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class ClientAudienceState {
    private static UUID match;
    private static UUID observerSessionId;
    /**
     * Only the most recent snapshot that arrived before a room view existed; a newer one replaces
     * it.
     */
    private static PlayerPresenceSnapshotPayload pendingPresence;
    private static Identifier dimension;
    /**
     * Empty rather than null, so presence lookups fall back to LOBBY before any snapshot.
     */
    private static Map<UUID, PlayerPresence> players = Map.of();
    private static ObserverMode localMode;
    private static PublicMatchView view;
    private static CountdownProjection countdown;

    private ClientAudienceState() {}

    public static void receive(PlayerPresenceSnapshotPayload payload) {
        var room = ClientRoomState.view();
        if (room == null) {
            pendingPresence = payload;
            return;
        }
        // A snapshot from another room epoch is dropped without changing any state.
        if (!room.roomEpoch().equals(payload.roomEpoch())) {
            return;
        }
        pendingPresence = null;
        // Also runs for the first snapshot that carries a match, mode or session, since all three
        // start null.
        if (!Objects.equals(match, payload.matchId())
            || localMode != payload.localObserverMode()
            || !Objects.equals(observerSessionId, payload.observerSessionId())) {
            // Becoming an observer from no mode clears history; every other change, leaving
            // included, goes through observerEnded.
            if (localMode == null && payload.localObserverMode() != null) {
                ClientMatchHistory.clear();
            } else {
                ClientMatchHistory.observerEnded();
            }
            ClientMatchRecapStore.observerAdmissionChanged(
                observerSessionId,
                payload.observerSessionId()
            );
            VeiledSpatialVoice.reset();
            ClientDiagramModels.clear();
            ClientObserverMeetingState.clear();
            // The old snapshot and countdown belong to the previous identity, so they stay empty
            // until a matching PublicMatchView arrives.
            view = null;
            countdown = null;
            if (Minecraft.getInstance().player != null) {
                ObserverPortalCollisionPolicy.clear(
                    Minecraft.getInstance().player
                );
            }
        }
        // Written on every accepted snapshot, not only on changes, so presence updates within one
        // match take effect.
        match = payload.matchId();
        dimension = payload.dimension();
        players = payload.players();
        localMode = payload.localObserverMode();
        observerSessionId = payload.observerSessionId();
        if (localMode != null) {
            ClientMatchRecapStore.awaiting(match);
        }
        if (localMode != null) {
            ClientUiState.acceptMatch(match);
        }
    }

    /**
     * Replays the stashed snapshot; receive clears it only once the room epoch matches.
     */
    public static void roomUpdated() {
        var pending = pendingPresence;
        if (pending != null) {
            receive(pending);
        }
    }

    public static UUID observerSessionId() {
        return observerSessionId;
    }

    public static UUID matchId() {
        return match;
    }

    public static void receive(PublicMatchView next) {
        // Views are ignored unless the client is observing and the view is for the current match.
        if (localMode == null || !next.matchId().equals(match)) {
            return;
        }
        // The same revision and tick with different content is only logged; the ordering check
        // below still drops it.
        if (view != null
            && view.revision() == next.revision()
            && view.sampledTick() == next.sampledTick()
            && !view.equals(next)) {
            Veiled.LOGGER.warn(
                "Conflicting observer public snapshot for match {}, revision {}, tick {}",
                next.matchId(),
                next.revision(),
                next.sampledTick()
            );
        }
        // Accepts only a newer revision or a later tick in the same revision: with rev 5 tick 100
        // held, rev 5 tick 101 passes, while rev 5 tick 100 and rev 4 tick 200 are dropped.
        if (view != null
            && (view.revision() > next.revision()
            || view.revision() == next.revision()
            && view.sampledTick() >= next.sampledTick())) {
            return;
        }
        if (next.actionsHead() != null) {
            ClientMatchHistory.announce(next.matchId(), true, next.actionsHead(), next.declarationsHead());
        }
        view = ClientMatchHistory.attach(next);
        ClientDiagramModels.accept(view);
        ClientUiState.acceptMatch(next.matchId());
        // Sampled against the client tick at receipt; remainingTicks later evaluates it against
        // the current tick.
        countdown = CountdownProjection.sample(
            next.ticksRemaining(),
            ClientUiState.clientTick(),
            next.paused()
        );
    }

    public static void historyUpdated() {
        if (localMode != null && view != null) {
            view = ClientMatchHistory.attach(view);
        }
    }

    public static void receive(MatchClockView clock) {
        if (localMode == null || view == null) {
            return;
        }
        var next = clock.applyTo(view);
        // A clock that yields a different instance goes through receive, so the match and ordering
        // checks apply to it as well.
        if (next != view) {
            receive(next);
        }
    }

    public static PlayerPresence presence(UUID id) {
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

    /**
     * Builds a new wrapper on each call and returns null unless a snapshot is held while
     * observing.
     */
    public static ClientObserverView view() {
        return view == null || localMode == null
            ? null
            : new ClientObserverView(view, localMode);
    }

    public static long remainingTicks() {
        return countdown == null ? -1 : countdown.remaining(ClientUiState.clientTick());
    }

    /**
     * Needs a local observer mode; inMatchDimension below only needs a known match and dimension.
     */
    public static boolean inObservedMatch() {
        var level = Minecraft.getInstance().level;
        return match != null
            && localMode != null
            && level != null
            && level.dimension().identifier().equals(dimension);
    }

    public static boolean inMatchDimension() {
        var level = Minecraft.getInstance().level;
        return match != null && dimension != null && level != null
            && level.dimension().identifier().equals(dimension);
    }

    /**
     * Only the current match id ends anything, and a null id matches when no match is set. Whether
     * the client was observing is read before clear resets the mode.
     */
    public static boolean ended(UUID id) {
        if (!Objects.equals(match, id)) {
            return false;
        }
        var observing = localMode != null;
        clear();
        return observing;
    }

    /**
     * Resets every field and the history, voice, diagram, meeting and portal state, whatever match
     * or mode was held.
     */
    public static void clear() {
        ClientMatchHistory.observerEnded();
        VeiledSpatialVoice.reset();
        ClientDiagramModels.clear();
        match = null;
        observerSessionId = null;
        pendingPresence = null;
        dimension = null;
        players = Map.of();
        localMode = null;
        view = null;
        countdown = null;
        ClientObserverMeetingState.clear();
        if (Minecraft.getInstance().player != null) {
            ObserverPortalCollisionPolicy.clear(
                Minecraft.getInstance().player
            );
        }
    }
}
