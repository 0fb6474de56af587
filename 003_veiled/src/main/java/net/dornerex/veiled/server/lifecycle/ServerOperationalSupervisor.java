/*
 * Runs the server's per-tick operational work so that one failing step does not stop the rest.
 * tick runs room operations and match startup, then either the waiting steps or, when a session
 * exists, the active match steps. Each step is wrapped so a RuntimeException is counted by name
 * and logged. A finally block then runs the persistence and match recovery steps through recover,
 * each isolated the same way. Operations and recovery arrive as records of callbacks, so the
 * supervisor only orders and guards them, and Status keeps per-name failure counts and the last
 * failure summary.
 */
package net.dornerex.veiled.server.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.MatchShutdownCoordinator;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.minecraft.server.MinecraftServer;

public final class ServerOperationalSupervisor {
    private final MinecraftServer server;
    private final ServerDiagnostics diagnostics;
    private final Operations operations; private final Recovery recovery;
    private final Status status;
    /**
     * Lobby and room callbacks; the LongConsumer entries receive the current tick.
     */
    public record RoomOperations(Runnable waitingConfinement, Runnable waitingVoice, LongConsumer itemThrows,
            Runnable lobbyCartography, Runnable worldHost, Runnable publicLobby, Runnable scenes, LongConsumer maps,
            Runnable previews, LongConsumer connections, Runnable observers, Runnable setupAccess, Runnable cartography,
            Runnable inventories, LongConsumer waiting, Runnable waitingCommands) {}
    /**
     * Match callbacks; session is read more than once per tick to notice a replaced or stopped
     * match.
     */
    public record MatchOperations(LongConsumer startup, Supplier<GameSession> session, ObjLongConsumer<GameSession> activeTick,
            BooleanSupplier hasPauseGuard, Consumer<GameSession> enforcePause, Runnable clearPause,
            Predicate<GameSession> terminating, Consumer<GameSession> portals, Consumer<GameSession> boundary,
            Consumer<GameSession> acoustics, Runnable commands) {}
    public record Operations(RoomOperations room, MatchOperations match) {}
    /**
     * Recovery callbacks run every tick; hostedPersistence and mapProgress may be null and are
     * then skipped.
     */
    public record PersistenceRecovery(Runnable waitingPersistence, Runnable hostedPersistence, Runnable photographs,
            Runnable recap, LongConsumer clientState, Runnable participantNetwork, Runnable panorama, Runnable assets,
            Runnable mapProgress) {}
    public record MatchRecovery(LongConsumer terminalClock, LongConsumer termination, LongConsumer failedStart,
            LongConsumer detached) {}
    public record Recovery(PersistenceRecovery persistence, MatchRecovery match) {}
    public static final class Status {
        /**
         * Insertion order keeps failures listed in the order names first failed.
         */
        private final Map<String, Integer> failures = new LinkedHashMap<>(); private String lastFailure;
        /**
         * Returns a copy, so readers get a snapshot and cannot change the counts.
         */
        public Map<String, Integer> failures() { return new LinkedHashMap<>(failures); }
        public String lastFailure() { return lastFailure; }
        private int record(String name, RuntimeException failure) {
            lastFailure = summarize(failure);
            // merge returns the new count, for example 1 on a name's first failure and 100 on its
            // hundredth; subsystem uses this to throttle logging.
            return failures.merge(name, 1, Integer::sum);
        }
    }
    /**
     * Label of the unguarded step in progress, used to attribute a failure that escapes to tick.
     */
    private String subsystem = "idle";

    public ServerOperationalSupervisor(MinecraftServer server, ServerDiagnostics diagnostics, Status status,
                                        Operations operations, Recovery recovery) {
        this.server = server; this.diagnostics = diagnostics; this.status = status; this.operations = operations;
        this.recovery = recovery;
    }

    public Map<String, Integer> failures() { return status.failures(); }
    public String lastFailure() { return status.lastFailure(); }

    public void tick() {
        long tick = server.getTickCount();
        // Reset so a failure before any label is set is recorded under idle.
        subsystem = "idle";
        try {
        tickOperational(tick);
        } catch (RuntimeException failure) {
            // Only steps not wrapped by subsystem get here, such as reading the session or running
            // the active tick. Such a failure skips the rest of tickOperational for this tick.
            status.record(subsystem, failure);
            Veiled.LOGGER.error("Veiled operational tick failed in {} at tick {}", subsystem, tick, failure);
        } finally {
            // Recovery runs in finally, so it happens every tick even after an operational
            // failure. recover isolates each step, so one that fails does not skip those after it.
            recover(diagnostics, "waiting-persistence", recovery.persistence().waitingPersistence());
            if (recovery.persistence().hostedPersistence() != null) {
                recover(diagnostics, "hosted-persistence", recovery.persistence().hostedPersistence());
            }
            recover(diagnostics, "photograph-completions", recovery.persistence().photographs());
            recover(diagnostics, "match-recap", recovery.persistence().recap());
            // Order matters: the terminal clock and termination run before failed-start and
            // detached cleanup, and client state reconciliation runs after all of them in the same
            // tick.
            recover(diagnostics, "match-termination", () -> recovery.match().terminalClock().accept(tick));
            recover(diagnostics, "match-termination", () -> recovery.match().termination().accept(tick));
            recover(diagnostics, "failed-start-cleanup", () -> recovery.match().failedStart().accept(tick));
            recover(diagnostics, "detached-cleanup", () -> recovery.match().detached().accept(tick));
            recover(diagnostics, "client-state-reconciliation", () -> recovery.persistence().clientState().accept(tick));
            recover(diagnostics, "participant-network", recovery.persistence().participantNetwork());
            recover(diagnostics, "optional-panorama", recovery.persistence().panorama());
            recover(diagnostics, "optional-asset-delivery", recovery.persistence().assets());
            if (recovery.persistence().mapProgress() != null) {
                recover(diagnostics, "map-selection-progress", recovery.persistence().mapProgress());
            }
        }
    }

    private void tickOperational(long tick) {
        // Room work runs every tick, independent of the match owner's
        // lifecycle and of a successful match startup.
        subsystem(PerformanceStage.SERVER_WAITING_CONFINEMENT, operations.room().waitingConfinement());
        subsystem(PerformanceStage.SERVER_WAITING_VOICE, operations.room().waitingVoice());
        subsystem(PerformanceStage.SERVER_ITEM_THROWS, () -> operations.room().itemThrows().accept(tick));
        subsystem(PerformanceStage.SERVER_LOBBY_CARTOGRAPHY, operations.room().lobbyCartography());
        subsystem(PerformanceStage.SERVER_WORLD_HOST, operations.room().worldHost());
        subsystem(PerformanceStage.SERVER_PUBLIC_LOBBY, operations.room().publicLobby());
        subsystem(PerformanceStage.SERVER_SCENE_TRANSITIONS, operations.room().scenes());
        subsystem(PerformanceStage.SERVER_MAP_SERVICES, () -> operations.room().maps().accept(tick));
        subsystem(PerformanceStage.SERVER_MATCH_STARTUP, () -> operations.match().startup().accept(tick));
        subsystem(PerformanceStage.SERVER_PREVIEWS, operations.room().previews());
        subsystem(PerformanceStage.SERVER_CONNECTIONS, () -> operations.room().connections().accept(tick));
        // Presence, setup access, and published cartography also run after
        // the startup step, so a match-start fault does not skip them.
        subsystem(PerformanceStage.SERVER_OBSERVER_COORDINATION, operations.room().observers());
        subsystem(PerformanceStage.SERVER_LOBBY_ACCESS_PUBLICATION, operations.room().setupAccess());
        subsystem(PerformanceStage.SERVER_PUBLISHED_CARTOGRAPHY, operations.room().cartography());

        // Throttled to once every 20 ticks.
        if (tick % 20 == 0) {
            // With the 20-tick interval, ticks 0, 20 and 40 enforce inventories, and ticks 1 to 19
            // skip it.
            subsystem(PerformanceStage.SERVER_INVENTORY_ENFORCEMENT, operations.room().inventories());
        }

        subsystem = "match-session";
        // Unguarded read, so a failure escapes to tick and is recorded under match-session.
        GameSession active = operations.match().session().get();
        if (active == null) {
            subsystem = "match-pause-clear";
            // Unguarded, so a failure is recorded under match-pause-clear and the waiting steps
            // are skipped.
            operations.match().clearPause().run();
            // Waiting command visibility is refreshed only after the waiting
            // configuration succeeded.
            if (subsystem(PerformanceStage.SERVER_WAITING_CONFIGURATION, () -> operations.room().waiting().accept(tick))) {
                subsystem(PerformanceStage.SERVER_WAITING_COMMAND_VISIBILITY, operations.room().waitingCommands());
            }
            return;
        }

        subsystem = "match-active-tick";
        // Unguarded. A failure here is recorded under match-active-tick and skips pause handling
        // and every later match step this tick.
        operations.match().activeTick().accept(active, tick);
        subsystem = "match-pause-guard";
        // Without a pause guard, pause is neither enforced nor cleared for the active match.
        if (operations.match().hasPauseGuard().getAsBoolean()) {
            if (active.paused()) {
                subsystem(PerformanceStage.SERVER_PAUSE_MOVEMENT, () -> operations.match().enforcePause().accept(active));
            } else {
                operations.match().clearPause().run();
            }
        }
        if (tick % 20L == 0L) {
            // Every 20th tick retries publications still pending on the session's views.
            subsystem(PerformanceStage.SERVER_MATCH_PUBLICATION_RETRY, () -> active.views().retryPendingPublications());
        }

        // A finished or terminating match skips the remaining match work.
        subsystem = "match-termination-check";
        if (active.finished() || operations.match().terminating().test(active)) {
            return;
        }
        // The match may have been replaced or stopped earlier in this same tick.
        if (operations.match().session().get() != active) {
            return;
        }

            // Portals, acoustics and command visibility still run while paused; only the boundary
            // step is gated by pause.
            subsystem(PerformanceStage.SERVER_PORTALS, () -> operations.match().portals().accept(active));
            // Do not drive the match boundary while the match is paused.
            if (!active.paused()) {
                subsystem(PerformanceStage.SERVER_MAP_BOUNDARY, () -> operations.match().boundary().accept(active));
            }
            subsystem(PerformanceStage.SERVER_ACOUSTICS, () -> operations.match().acoustics().accept(active));
            subsystem(PerformanceStage.SERVER_COMMAND_VISIBILITY, operations.match().commands());
    }

    /**
     * Runs one stage inside a diagnostics scope and returns false instead of throwing;
     * try-with-resources accepts a null scope when diagnostics is absent. Failures are counted
     * under the stage name and logged on the 1st, 100th, 200th and each later multiple of 100. A
     * stage failing every tick therefore logs about once per 100 ticks, and the return value lets
     * callers gate dependent steps.
     */
    public boolean subsystem(PerformanceStage stage, Runnable operation) {
        String name = stage.name();
        try (ServerDiagnostics.Scope ignored = diagnostics == null ? null : diagnostics.enter(stage)) {
            operation.run();
            return true;
        } catch (RuntimeException failure) {
            if (diagnostics != null) {
                diagnostics.failure(stage, failure);
            }
            int count = status.record(name, failure);
            if (count == 1 || count % 100 == 0) {
                Veiled.LOGGER.error("Veiled subsystem '{}' failed at tick {} (failure {})",
                        name, server.getTickCount(), count, failure);
            }
            return false;
        }
    }

    private static String summarize(Throwable failure) {
        return MatchShutdownCoordinator.summarizeFailure(failure);
    }

    public static void recover(ServerDiagnostics diagnostics, String operation, Runnable action) {
        // It is static so other components, such as the client state reconciler, get the same
        // isolation. Unlike subsystem, it does not count failures in Status and logs every
        // failure.
        PerformanceStage stage = ServerDiagnostics.stage(operation);
        try (ServerDiagnostics.Scope ignored = diagnostics == null ? null : diagnostics.enter(stage)) {
            action.run();
        } catch (RuntimeException failure) {
            if (diagnostics != null) diagnostics.failure(stage, failure);
            Veiled.LOGGER.error("Veiled recovery step '{}' failed", operation, failure);
        }
    }
}
