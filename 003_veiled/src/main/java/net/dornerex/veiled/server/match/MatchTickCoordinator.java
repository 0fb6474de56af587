/*
 * Drives the per-tick work for the match held by MatchRuntimeOwner: advanceTerminal moves the
 * game-end clock, tick runs the session rules under a diagnostics stage and turns failures into
 * recorded faults, portals syncs portal states and access to the current phase, and acoustics
 * updates the acoustic runtime and then publishes a voice-routing snapshot. advanceTerminal and
 * tick skip sessions that are finished or terminating, and tick also skips the faulted match.
 * portals and acoustics dereference runtime.active() without a null check, so callers must invoke
 * them only while a match runtime is active.
 */
package net.dornerex.veiled.server.match;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.session.ending.MatchEndSchedule;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.minecraft.server.MinecraftServer;

/** Advances server-authoritative session rules and runtime presentations in order. */
public final class MatchTickCoordinator {
    private final MinecraftServer server;
    private final MatchRuntimeOwner runtime;
    /**
     * Sessions for which this returns true are not advanced by advanceTerminal or tick.
     */
    private final Predicate<GameSession> terminating;
    /**
     * Turns a rule-progression exception into the fault text stored by markFaulted.
     */
    private final Function<Throwable, String> summarize;
    private final ServerDiagnostics diagnostics;
    /**
     * Read at each acoustic publish, so the room id is current for that tick.
     */
    private final Supplier<UUID> room;
    private final PlayerSpatialContexts spatial;
    private final ObserverCoordinator observers;

    public MatchTickCoordinator(
        MinecraftServer server,
        MatchRuntimeOwner runtime,
        Predicate<GameSession> terminating,
        Function<Throwable, String> summarize,
        ServerDiagnostics diagnostics,
        Supplier<UUID> room,
        PlayerSpatialContexts spatial,
        ObserverCoordinator observers
    ) {
        this.server = server;
        this.runtime = runtime;
        this.terminating = terminating;
        this.summarize = summarize;
        this.diagnostics = diagnostics;
        this.room = room;
        this.spatial = spatial;
        this.observers = observers;
    }

    /**
     * Advances the clock only while the owned session is in GAME_END and is neither finished nor
     * terminating.
     */
    public void advanceTerminal(long tick) {
        final ActiveMatch owned = runtime.active();
        final var active = owned == null ? null : owned.session();
        if (
            active == null
                || active.phase() != MatchPhase.GAME_END
                || active.finished()
                || terminating.test(active)
        ) return;
        active.advanceGameEndClock(tick);
    }

    public void tick(GameSession active, long tick) {
        // A faulted match stays frozen: once markFaulted records its id, every later tick returns
        // here while the owner reports that id.
        if (
            active.finished()
                || terminating.test(active)
                || active.matchId().value().equals(runtime.faultedMatchId())
        ) return;
        var owned = runtime.active();
        // The session must be the same object the runtime owns; a stale or foreign session is
        // logged and not ticked.
        if (owned == null || owned.session() != active) {
            Veiled.LOGGER.error("Refusing to tick match without its runtime: {}", active.matchId());
            return;
        }
        // Java skips closing a null resource, so the tick runs without a timing stage when
        // diagnostics is absent.
        try (
            var ignored = diagnostics == null
                ? null
                : diagnostics.enter(PerformanceStage.SERVER_ACTIVE_MATCH)
        ) {
            active.tick(tick);
        } catch (ItemCommitFailureException exception) {
            ServerRuntime.get(server).recordItemCommitFault(active, exception);
            if (diagnostics != null) diagnostics.matchTickFailure(owned, tick, exception);
        } catch (RuntimeException exception) {
            // A defect in rule progression marks the match as faulted instead of ending it.
            if (diagnostics != null) diagnostics.matchTickFailure(owned, tick, exception);
            // The owner may have switched matches during the tick, so only the match that is still
            // owned is marked faulted.
            if (runtime.active() == owned) {
                runtime.markFaulted(active.matchId().value(), summarize.apply(exception));
            }
            Veiled.LOGGER.error(
                "Match {} entered a faulted state during authoritative rule progression",
                active.matchId(),
                exception
            );
        }
    }

    public void portals(GameSession active) {
        // Portal states are synchronized and reconciled first because the access synchronization
        // below takes them as input.
        if (runtime.active().portalStates() != null) {
            runtime.active().portalStates().synchronize(active.phase());
            runtime.active().portalStates().reconcilePhysicalStates();
        }
        if (runtime.active().portalAccess() != null) runtime.active()
            .portalAccess()
            .synchronize(runtime.active().portalStates(), active.phase());
    }

    public void acoustics(GameSession active) {
        if (active.phase() == MatchPhase.GAME_END) {
            final MatchEndSchedule schedule = active.matchEnd().schedule();
            // Progress is the elapsed share of the end schedule up to its last reveal, clamped to
            // 0..1: started at tick 100, now 150, offset 200 gives 0.25. A missing schedule or
            // zero offset counts as complete (1.0), which also avoids dividing by zero.
            final var progress = schedule == null || schedule.lastRevealOffset() == 0L
                ? 1D
                : Math.clamp((double) (active.currentTick()
                    - active.matchEnd().startedTick()) / schedule.lastRevealOffset(), 0D,
                1D);
            runtime.active().runtime().acoustics()
                .terminal(progress, active.config().matchEndAudio());
        }
        // The two night phases select night acoustics; every other phase, including GAME_END, uses
        // day mode.
        var mode = switch (active.phase()) {
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> AcousticMode.NIGHT;
            default -> AcousticMode.DAY;
        };
        // Participants are resolved through the server player list and offline ones are dropped;
        // normal and admin observers are passed as separate lists.
        runtime.active().runtime().acoustics().tick(
            active.players().stream()
                .map(player -> server.getPlayerList().getPlayer(player.id()))
                .filter(Objects::nonNull)
                .toList(),
            observers.players(ObserverMode.NORMAL),
            observers.players(ObserverMode.ADMIN),
            mode
        );
        // Publish after the acoustic tick so the snapshot reflects this tick's results.
        MatchAcousticCoordinator.publish(
            room.get(),
            active.matchId().value(),
            runtime.active().runtime().acoustics().contextId(),
            spatial,
            VoiceRoutingRegistry.forServer(server).snapshot(),
            active.currentTick()
        );
    }
}
