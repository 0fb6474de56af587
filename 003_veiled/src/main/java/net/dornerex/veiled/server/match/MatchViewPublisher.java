/*
 * Keeps one shared PublicMatchView for the session and sends it, along with per-player private
 * views, clocks, locator settings and history heads, over Fabric networking. Per-UUID delivery
 * state (last public revision, last clock, locator sent) lets each publish send only what changed,
 * and forgetDeliveryState, resynchronize and the observer hooks clear that state to force a full
 * resend. rebuildPublic is the only place the shared view is replaced, and it keeps the old
 * revision when content and ledger revisions are unchanged. Observers are served through
 * ObserverViewPublisher and get the public view only where it allows public history.
 */
package net.dornerex.veiled.server.match;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchViews;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.history.HistoryPagePayload;
import net.dornerex.veiled.network.history.HistoryRequestPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.LocatorPresentationPayload;
import net.dornerex.veiled.network.payload.match.MatchClockPayload;
import net.dornerex.veiled.network.payload.match.ObserverMatchViewPayload;
import net.dornerex.veiled.network.payload.match.PrivatePlayerViewPayload;
import net.dornerex.veiled.network.payload.match.PublicMatchViewPayload;
import net.dornerex.veiled.network.payload.match.SessionEndedPayload;
import net.dornerex.veiled.network.projection.gameplay.PlayerViewService;
import net.dornerex.veiled.network.receiver.gameplay.ClientActionHandles;
import net.dornerex.veiled.network.view.gameplay.participant.PrivatePlayerView;
import net.dornerex.veiled.network.view.gameplay.publicview.MatchClockView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.server.connection.history.MatchHistoryReader;
import net.dornerex.veiled.server.observer.ObserverAccessSource;
import net.dornerex.veiled.server.observer.ObserverViewPublisher;
import net.dornerex.veiled.server.observer.PublicSnapshotSource;
import net.minecraft.server.level.ServerPlayer;

/** Synchronizes public and private views for one match. */
public final class MatchViewPublisher implements MatchViews, PublicSnapshotSource {
    private final GameSession session;
    private final MinecraftMatchHost minecraft;
    private final PlayerViewService views = new PlayerViewService();
    /**
     * Null until the first rebuildPublic; publishClock and revision comparisons rely on a rebuild
     * having run first.
     */
    private PublicMatchView shared;
    private final MatchHistoryReader history;
    /**
     * Ledger revisions seen at the last rebuild, compared in publish to detect new public actions
     * or declarations.
     */
    private int actionsRevision;
    private int declarationsRevision;
    private final ObserverViewPublisher observerViews;
    /**
     * One counter for both view kinds: private builds take ++revision and changed public rebuilds
     * take revision + 1, so with revision 5 a private view gets 6 and the next changed public view
     * gets 7.
     */
    private long revision;
    private long publicSnapshots;
    private long privateSnapshots;
    /**
     * Last public revision sent to each player or observer; a missing entry forces a full public
     * send.
     */
    private final Map<UUID, Long> deliveredPublic = new HashMap<>();
    private final Set<UUID> deliveredLocator = new HashSet<>();
    /**
     * Last clock sent to each player, so publishClock can skip unchanged clocks.
     */
    private final Map<UUID, MatchClockView> deliveredClocks = new HashMap<>();

    public MatchViewPublisher(
            GameSession session,
            MinecraftMatchHost minecraft,
            ObserverAccessSource observerAccess) {
        this.session = session;
        this.minecraft = minecraft;
        this.history = new MatchHistoryReader(session);
        this.observerViews = new ObserverViewPublisher(session, this, observerAccess);
    }

    @Override
    public void publish(UUID playerId) {
        ServerPlayer player = minecraft.player(playerId);
        GamePlayer participant = session.findPlayer(playerId);

        // Players who are offline, not in the session or without a role get nothing, not even the
        // locator.
        if (player == null || participant == null || participant.role() == null) return;
        publishLocator(player);
        // Rebuild the shared public view only when it is missing or the ledger's public
        // revisions have changed.
        if (
                shared == null
                        || actionsRevision != session.ledger().publicActionRevision()
                        || declarationsRevision != session.ledger()
                        .publicDeclarationRevision()
        ) rebuildPublic();
        // A missing entry compares as null against the current revision and so counts as changed.
        boolean publicChanged = !Objects.equals(deliveredPublic.get(playerId), shared.revision());
        if (publicChanged) {
            try (
                    var ignored = PerformanceTimer.start(PerformanceStage.NETWORK_PAYLOAD_SEND)
            ) { publishPublic(player, false); }
            deliveredPublic.put(playerId, shared.revision());
            ++publicSnapshots;
            // The clock taken from the same shared view is recorded so publishClock sends nothing
            // more until it differs.
            deliveredClocks.put(playerId, new MatchClockView(shared));
        } else publishClock(player);

        HistoryHead knowledge = history.prepare(player, HistoryHead.Kind.KNOWLEDGE);
        final PrivatePlayerView playerView;
        try (var ignored = PerformanceTimer.start(PerformanceStage.VIEW_PRIVATE_BUILD)) {
            // Each private build consumes a new revision, even when nothing in the private view
            // changed.
            playerView = views.buildPrivate(
                    session,
                    playerId,
                    ++revision,
                    shared,
                    knowledge
            );
        }
        try (var ignored = PerformanceTimer.start(PerformanceStage.NETWORK_PAYLOAD_SEND)) {
            ServerPlayNetworking.send(player, new PrivatePlayerViewPayload(playerView));
        }
        // The knowledge head is marked announced only after the send returns; if the send throws,
        // it stays unannounced.
        history.announced(player, knowledge);
        ++privateSnapshots;
    }

    @Override
    public void publishAll() {
        // Rebuilding once up front updates the stored ledger revisions, so the per-player publish
        // calls below do not rebuild again.
        rebuildPublic();

        for (GamePlayer gamePlayer : session.players()) { publish(gamePlayer.id()); }
    }

    /** Publishes observer views, the public view where history is allowed, and shared clocks. */
    public void publishObservers(Collection<ServerPlayer> players) {
        observerViews.publish(players);
        // With no observers the rebuild and delivery loops are skipped, after the observer
        // publisher has still run.
        if (players.isEmpty()) return;
        // Rebuild at most every 20 ticks, unless an observer has not yet received a public view.
        if (
                shared == null
                        || session.currentTick() - shared.sampledTick() >= 20L
                    || players.stream()
                    .anyMatch(
                            player -> !deliveredPublic.containsKey(player.getUUID())
                    )
        ) rebuildPublic();
        for (ServerPlayer player : players) {
            publishLocator(player);
            // Observers already holding the current revision, or not allowed public history, skip
            // the public view but still receive clocks in the loop below.
            if (
                    Objects.equals(deliveredPublic.get(player.getUUID()), shared.revision())
                            || !observerViews.allowsPublicHistory(player)
            ) continue;
            publishPublic(player, true);
            deliveredPublic.put(player.getUUID(), shared.revision());
            deliveredClocks.put(player.getUUID(), new MatchClockView(shared));
        }
        // Every observer gets the shared clock; unchanged clocks are skipped per player.
        for (ServerPlayer player : players) { publishClock(player); }
    }

    /**
     * Clearing delivery state makes the next publishObservers resend locator, public view and
     * clock for this observer.
     */
    public void forgetObserver(UUID id) {
        observerViews.forget(id);
        forgetDeliveryState(id);
    }

    public void refreshObserver(UUID id) {
        observerViews.refresh(id);
        forgetDeliveryState(id);
    }

    private void publishPublic(ServerPlayer player, boolean observer) {
        // Both history heads are attached to the same public snapshot.
        HistoryHead actions = history.prepare(player, HistoryHead.Kind.PUBLIC_ACTIONS);
        HistoryHead declarations = history.prepare(
                player,
                HistoryHead.Kind.PUBLIC_DECLARATIONS
        );
        // shared itself is not reassigned; only the sent view carries this player's history heads.
        PublicMatchView publicView = shared.withHistoryHeads(actions, declarations);
        if (observer) ServerPlayNetworking.send(player, new ObserverMatchViewPayload(publicView));
        else ServerPlayNetworking.send(
                player,
                new PublicMatchViewPayload(publicView)
        );
        history.announced(player, actions);
        history.announced(player, declarations);
    }

    public HistoryPagePayload readHistory(
            ServerPlayer player,
            HistoryRequestPayload request
    ) {
        // Non-participants may never read knowledge history and may read public history only when
        // the observer publisher allows it; null is returned otherwise.
        if (
                session.findPlayer(player.getUUID()) == null
                        && (request.head().kind() == HistoryHead.Kind.KNOWLEDGE
                        || !observerViews.allowsPublicHistory(player))
        ) return null;
        return history.read(player, request);
    }

    private void publishLocator(ServerPlayer player) {
        // The locator appearance is sent once per player until its delivery state is forgotten.
        if (deliveredLocator.contains(player.getUUID())) return;
        ServerPlayNetworking.send(
                player,
                new LocatorPresentationPayload(
                        session.matchId().value(),
                        session.config().locatorBarMode(),
                        session.map().playArea().radius() * 2.0D
                )
        );
        deliveredLocator.add(player.getUUID());
    }

    private void publishClock(ServerPlayer player) {
        // Both callers rebuild when shared is null, so shared exists here.
        MatchClockView clock = new MatchClockView(shared);
        if (clock.equals(deliveredClocks.get(player.getUUID()))) { return; }
        ServerPlayNetworking.send(player, new MatchClockPayload(clock));
        deliveredClocks.put(player.getUUID(), clock);
    }

    @Override
    public String diagnostics() {
        return "revision=" + revision + ", public=" + publicSnapshots + ", private=" + privateSnapshots;
    }

    /** Refreshes the client action handles of the given players. */
    public void refreshActionBindings(Set<UUID> affected) {
        ClientActionHandles handles = ClientActionHandles.forSession(session);
        affected.forEach(player -> handles.refresh(session, player));
    }

    @Override
    public PublicMatchView samplePublic() {
        rebuildPublic();
        return shared;
    }

    public OptionalLong publicRevisionForDiagnostics() {
        return shared == null ? OptionalLong.empty() : OptionalLong.of(shared.revision());
    }

    public ObserverViewPublisher observerViews() { return observerViews; }

    private void rebuildPublic() {
        try (var ignored = PerformanceTimer.start(PerformanceStage.VIEW_PUBLIC_BUILD)) {
            // The candidate's revision is provisional and is committed only if the content or
            // history revisions differ.
            PublicMatchView candidate = views.buildPublic(session, revision + 1L, false);
            int nextActions = session.ledger().publicActionRevision();
            int nextDeclarations = session.ledger().publicDeclarationRevision();

            // Keep the previous revision when content and history revisions are unchanged, so
            // clients see no false public change.
            if (
                    candidate.sameContent(shared)
                            && actionsRevision == nextActions
                            && declarationsRevision == nextDeclarations
            ) shared = candidate.withRevision(shared.revision());
            else {
                ++revision;
                shared = candidate;
            }
            actionsRevision = nextActions;
            declarationsRevision = nextDeclarations;
        }
    }

    @Override
    public void resynchronize(UUID player) {
        // Clearing locator and public entries makes the following publish resend both; the clock
        // entry is overwritten by the public send.
        deliveredLocator.remove(player);
        rebuildPublic();
        deliveredPublic.remove(player);
        publish(player);
    }

    public void sessionEnded(UUID player) {
        // Delivery state is cleared before the online check, so it is dropped even for players who
        // have already left.
        forgetDeliveryState(player);
        ServerPlayer live = minecraft.player(player);
        if (live == null) return;
        try {
            ServerPlayNetworking.send(live, new SessionEndedPayload(session.matchId().value()));
        } catch (RuntimeException exception) {
            // Send failures are logged rather than thrown so ending the session is not
            // interrupted.
            Veiled.LOGGER.warn("Could not deliver session-ended notification for match {} to player {}; lifecycle reconciliation will recover", session.matchId(), player, exception);
        }
    }

    /**
     * Clears history tracking and all three delivery records, so the next publish treats the
     * player as new.
     */
    private void forgetDeliveryState(UUID player) {
        history.forget(player);
        deliveredLocator.remove(player);
        deliveredPublic.remove(player);
        deliveredClocks.remove(player);
    }
}
