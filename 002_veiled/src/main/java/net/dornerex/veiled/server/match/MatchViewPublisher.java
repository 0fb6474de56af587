/*
 * Sends match state to participants and observers as one shared public view, plus a private view
 * built from it for each participant. Per-recipient maps record the public revision, clock and
 * locator settings each player last received, so repeated calls send only what changed.
 * rebuildPublic keeps a view's revision when its content is unchanged, which lets those
 * comparisons skip resends. resynchronize and sessionEnded reset a player's records, and
 * forgetObserver does the same for observers.
 */
package net.dornerex.veiled.server.match;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchViews;
import net.dornerex.veiled.network.PlayerViewService;
import net.dornerex.veiled.network.payload.LocatorPresentationPayload;
import net.dornerex.veiled.network.payload.MatchClockPayload;
import net.dornerex.veiled.network.payload.ObserverMatchViewPayload;
import net.dornerex.veiled.network.payload.PrivatePlayerViewPayload;
import net.dornerex.veiled.network.payload.PublicMatchViewPayload;
import net.dornerex.veiled.network.payload.SessionEndedPayload;
import net.dornerex.veiled.network.view.MatchClockView;
import net.dornerex.veiled.network.view.PrivatePlayerView;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.minecraft.server.level.ServerPlayer;

/**
 * Publishes public and private match snapshots to participants and observers.
 */
public final class MatchViewPublisher implements MatchViews {
    private final GameSession session;
    private final MinecraftMatchHost minecraft;
    private final PlayerViewService views = new PlayerViewService();
    private PublicMatchView shared;
    /**
     * One counter supplies both public revisions and private view revisions, so the two
     * interleave.
     */
    private long revision;
    private long publicSnapshots;
    private long privateSnapshots;
    /**
     * Last public revision delivered to each participant or observer; a missing key means a full
     * public view is due.
     */
    private final Map<UUID, Long> deliveredPublic = new HashMap<>();
    private final Set<UUID> deliveredLocator = new HashSet<>();
    private final Map<UUID, MatchClockView> deliveredClocks = new HashMap<>();

    public MatchViewPublisher(final GameSession session, final MinecraftMatchHost minecraft) {
        this.session = session;
        this.minecraft = minecraft;
    }

    /// Publishes, when available, the shared public snapshot and one player-specific
    /// snapshot derived from it.
    @Override
    public void publish(final UUID playerId) {
        final var player = minecraft.player(playerId);
        final var participant = session.findPlayer(playerId);
        // Players who are offline, not in the session, or without a role get nothing.
        if (player == null || participant == null || participant.role() == null) return;

        publishLocator(player);
        // Built lazily on first use; publishAll rebuilds beforehand, so its loop reuses one view.
        if (shared == null) rebuildPublic();
        // Resend the public view only when this player's delivered revision is stale.
        if (!Objects.equals(deliveredPublic.get(playerId), shared.revision())) {
            try (var ignored = PerformanceTimer
                    .start(PerformanceStage.NETWORK_PAYLOAD_SEND)) {
                ServerPlayNetworking.send(player, new PublicMatchViewPayload(shared));
            }
            deliveredPublic.put(playerId, shared.revision());
            ++publicSnapshots;
            // Recording the clock this public view carries stops the next publishClock from
            // resending an identical clock.
            deliveredClocks.put(playerId, new MatchClockView(shared));
        } else {
            publishClock(player);
        }
        PrivatePlayerView privateView;
        try (var ignored = PerformanceTimer
                .start(PerformanceStage.VIEW_PRIVATE_BUILD)) {
            // Each private view takes a new revision, so one is built and sent on every call even
            // when nothing changed.
            privateView = views.buildPrivate(
                    session, playerId, ++revision, shared);
        }
        try (var ignored = PerformanceTimer
                .start(PerformanceStage.NETWORK_PAYLOAD_SEND)) {
            ServerPlayNetworking.send(player, new PrivatePlayerViewPayload(privateView));
        }
        ++privateSnapshots;
    }

    /// Rebuilds the public view and publishes both snapshots to every participant.
    @Override
    public void publishAll() {
        rebuildPublic();
        for (final var player : session.players()) publish(player.id());
    }

    /// Sends public-only snapshots to observers.
    public void publishObservers(final Collection<ServerPlayer> observers) {
        if (observers.isEmpty()) return;
        // Observers trigger a rebuild when there is no view yet, when the view was sampled 20 or
        // more ticks ago, or when any of them has never received one; for example, a view sampled
        // at tick 100 is reused at tick 119 and rebuilt at tick 120.
        if (shared == null
                || session.currentTick() - shared.sampledTick() >= 20
                || observers.stream().anyMatch(player -> !deliveredPublic.containsKey(player.getUUID()))) {
            rebuildPublic();
        }
        for (final var observer : observers) {
            publishLocator(observer);
            // A rebuild with unchanged content keeps its revision, so observers already holding
            // that revision are skipped.
            if (Objects.equals(deliveredPublic.get(observer.getUUID()), shared.revision())) continue;
            ServerPlayNetworking.send(observer, new ObserverMatchViewPayload(shared));
            deliveredPublic.put(observer.getUUID(), shared.revision());
            deliveredClocks.put(observer.getUUID(), new MatchClockView(shared));
        }
        // Observers that were just sent a view already have its clock recorded, so only the others
        // may get a clock update.
        for (final var observer : observers) publishClock(observer);
    }

    public void forgetObserver(final UUID id) {
        deliveredPublic.remove(id);
        deliveredClocks.remove(id);
        deliveredLocator.remove(id);
    }

    private void publishLocator(final ServerPlayer player) {
        // Sent once per player until resynchronize, sessionEnded or forgetObserver clears the
        // mark.
        if (!deliveredLocator.contains(player.getUUID())) {
            ServerPlayNetworking.send(player, new LocatorPresentationPayload(
                    session.matchId().value(), session.config().locatorBarMode(),
                    session.map().playArea().radius() * 2.0d));
            deliveredLocator.add(player.getUUID());
        }
    }

    private void publishClock(final ServerPlayer player) {
        // Requires shared to be built; both callers run only after it is set.
        final var clock = new MatchClockView(shared);
        if (!clock.equals(deliveredClocks.get(player.getUUID()))) {
            ServerPlayNetworking.send(player, new MatchClockPayload(clock));
            deliveredClocks.put(player.getUUID(), clock);
        }
    }

    @Override
    public String diagnostics() {
        return "revision=" + revision + ", public=" + publicSnapshots + ", private=" + privateSnapshots;
    }

    private void rebuildPublic() {
        try (var ignored = PerformanceTimer
                .start(PerformanceStage.VIEW_PUBLIC_BUILD)) {
            // Unchanged content keeps its existing revision.
            final var candidate = views.buildPublic(session, revision + 1L);
            if (candidate.sameContent(shared)) {
                shared = candidate.withRevision(shared.revision());
            } else {
                shared = candidate;
                ++revision;
            }
        }
    }

    /// Discard a player's revision baseline and publish a complete snapshot pair.
    @Override
    public void resynchronize(final UUID playerId) {
        deliveredLocator.remove(playerId);
        rebuildPublic();
        // The baseline is cleared after the rebuild, so publish finds no delivered revision and
        // sends the locator, the full public view and a private view.
        deliveredPublic.remove(playerId);
        publish(playerId);
    }

    /// Clears a player's delivery state and tells the player the session ended.
    @Override
    public void sessionEnded(final UUID playerId) {
        deliveredLocator.remove(playerId);
        deliveredPublic.remove(playerId);
        deliveredClocks.remove(playerId);
        final var player = minecraft.player(playerId);
        if (player != null) ServerPlayNetworking.send(player,
                new SessionEndedPayload(session.matchId().value()));
    }
}
