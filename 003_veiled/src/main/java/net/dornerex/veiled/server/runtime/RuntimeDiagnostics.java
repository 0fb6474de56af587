/*
 * Gathers human-readable status lines and consistency warnings from world hosting, editor worlds,
 * previews, map-save recovery, match startup and shutdown, and the current game session, without
 * changing any of them. Values that change over time, such as the session, the waiting flag, the
 * next-tick queue size and the operational status, arrive as suppliers, so each call reads current
 * state rather than a value captured at construction. memoryDiagnostics builds a text report,
 * verifyWaitingOwnership checks invariants that must hold while no match runs and logs any that
 * fail, and exportPerformance hands report writing to the world host's artifact work.
 */
package net.dornerex.veiled.server.runtime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.MemoryDiagnostics;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceReportWriter;
import net.dornerex.veiled.debug.performance.PerformanceSnapshot;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.mechanics.resolution.RuleResolutionCoordinator;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.world.WorldHostDiagnostics;
import net.dornerex.veiled.infrastructure.world.api.WorldDiagnostics;
import net.dornerex.veiled.infrastructure.world.runtime.DynamicWorldDiagnostics;
import net.dornerex.veiled.map.persistence.MapSaveRecovery;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.server.MapPreviewCoordinator;
import net.dornerex.veiled.server.MatchShutdownCoordinator;
import net.dornerex.veiled.server.MatchStartupCoordinator;

/** Read-only diagnostic assembly over deliberately owned server subsystems. */
public final class RuntimeDiagnostics {
    /**
     * Snapshot of tick-failure counts keyed by name and the last failure text. faultedMatchId may
     * be null, and the report prints the faulted-match line only when it is set.
     */
    public record OperationalStatus(
            Map<String, Integer> failures, String lastFailure, UUID faultedMatchId, String faultedMatchReason) {}

    private final WorldDiagnostics worldHost;
    private final MapEditorWorldController editorWorlds;
    private final MapPreviewCoordinator previews;
    private final MapSaveRecovery recovery;
    private final MatchStartupCoordinator startup;
    private final MatchShutdownCoordinator shutdown;
    /**
     * May supply null when no match is active, and memoryDiagnostics treats null as "no match".
     */
    private final Supplier<GameSession> session;
    private final BooleanSupplier waiting;
    private final IntSupplier queuedTasks;
    private final Supplier<OperationalStatus> operationalStatus;

    public RuntimeDiagnostics(
            WorldDiagnostics worldHost,
            MapEditorWorldController editorWorlds,
            MapPreviewCoordinator previews,
            MapSaveRecovery recovery,
            MatchStartupCoordinator startup,
            MatchShutdownCoordinator shutdown,
            Supplier<GameSession> session,
            BooleanSupplier waiting,
            IntSupplier queuedTasks,
            Supplier<OperationalStatus> operationalStatus) {
        this.worldHost = worldHost;
        this.editorWorlds = editorWorlds;
        this.previews = previews;
        this.recovery = recovery;
        this.startup = startup;
        this.shutdown = shutdown;
        this.session = session;
        this.waiting = waiting;
        this.queuedTasks = queuedTasks;
        this.operationalStatus = operationalStatus;
    }

    /**
     * Returns the process-wide shared registry rather than one owned by this instance, so all
     * callers see the same counters.
     */
    public PerformanceRegistry performance() {
        return PerformanceRegistry.shared;
    }

    public CompletableFuture<Path> exportPerformance(PerformanceSnapshot snapshot) {
        // Reports go under the game directory in debug/veiled/performance.
        Path directory = FabricLoader.getInstance().getGameDir().resolve("debug/veiled/performance");
        // Writing is submitted as world-host artifact work under the deferred-cleanup stage, so
        // the returned future completes with the writer's result only after that work has run, and
        // the file should not be assumed to exist before then.
        return worldHost.submitArtifact(
                PerformanceStage.DEFERRED_CLEANUP,
                () -> PerformanceReportWriter.write(directory, snapshot));
    }

    /**
     * Builds the report in a fixed order: JVM lines first, then match and shutdown state,
     * failures, world-host leases, backend and recovery, session resolution and views, editor and
     * preview queues, the next-tick queue size, and one line per backend runtime last.
     */
    public List<String> memoryDiagnostics() {
        // Read once so that every operational field in the report comes from the same snapshot.
        OperationalStatus operational = operationalStatus.get();
        List<String> lines = new java.util.ArrayList<>(MemoryDiagnostics.jvmLines());
        WorldHostDiagnostics worlds = worldHost.diagnostics();
        DynamicWorldDiagnostics backend = worlds.backend();
        MapEditorWorldController.EditorWorldDiagnostics editors = editorWorlds.diagnostics();
        MapPreviewCoordinator.PreviewDiagnostics preview = previews.diagnostics();
        lines.add("match active=" + (session.get() != null)
                + ", pending-start="
                + startup.matchPreparationProgress().isPresent()
                + ", failed-start-cleanup="
                + shutdown.failedStartCleanupStatus().isPresent());
        lines.add("shutdown detached-cleanups=" + shutdown.pendingDetachedCleanupCount());
        lines.add("operational tick failures=" + operational.failures()
                + ", last failure=" + operational.lastFailure());
        // The faulted-match line is emitted only when an id is present.
        if (operational.faultedMatchId() != null) {
            lines.add("faulted match=" + operational.faultedMatchId()
                    + ", reason=" + operational.faultedMatchReason());
        }
        // The preparation detail line appears only while a match is being prepared, which matches
        // the pending-start flag printed above.
        startup.matchPreparationProgress().ifPresent(progress -> lines.add(
                "match preparation stage=" + progress.stage()
                        + ", progress=" + progress.completed()
                        + "/" + progress.total()
                        + ", detail=" + progress.detail()));
        lines.add("world-host leases=" + worlds.leases()
                + ", match=" + worlds.matchLeases()
                + ", editor=" + worlds.editorLeases()
                + ", preview=" + worlds.previewLeases()
                + ", lobby=" + worlds.lobbyLeases()
                + ", preparation=" + worlds.preparationLeases());
        lines.add("acoustic jobs=" + worlds.acousticJobs() + ", cache=" + worlds.acousticCache());
        lines.add("backend active=" + backend.activeRuntimes()
                + ", preparing=" + backend.preparingRuntimes()
                + ", snapshots=" + backend.sourceSnapshots()
                + ", registered-runtime-levels=" + backend.registeredRuntimeLevels()
                + ", released-awaiting-gc=" + backend.releasedAwaitingCollection());
        lines.add("backend recovery=" + backend.recoveryState() + ", map-recovery=" + recovery.report());
        // Resolution and view lines need a live session, so they are skipped entirely when no
        // match is active.
        if (session.get() != null) {
            RuleResolutionCoordinator resolution = session.get().resolution();
            lines.add("resolution state=" + resolution.status()
                    + ", batches=" + resolution.pendingBatches()
                    + ", events=" + resolution.cascadeEvents()
                    + ", candidates=" + resolution.cascadeCandidates()
                    + ", failure=" + resolution.failure());
            lines.add("views " + session.get().views().diagnostics());
        }
        lines.add("editor pending=" + editors.pending()
                + ", active=" + editors.active()
                + ", deferred=" + editors.deferred());
        // Editor save diagnostics are appended as ready-made lines, one per entry, without
        // reformatting.
        lines.addAll(editorWorlds.saveDiagnostics());
        lines.add("preview pending=" + preview.pending()
                + ", active=" + preview.active()
                + ", deferred=" + preview.deferred()
                + ", cancelled=" + preview.cancelled());
        lines.add("next-tick queued=" + queuedTasks.getAsInt());
        // Adds one line per backend runtime, so the report grows with the number of runtimes.
        for (DynamicWorldDiagnostics.RuntimeDiagnostic runtime : backend.runtimes()) {
            lines.add("runtime " + runtime.id()
                    + " state=" + runtime.releaseState()
                    + ", players=" + runtime.players()
                    + ", loaded-chunks=" + runtime.loadedChunks()
                    + ", active-tickets=" + runtime.activeTickets());
        }
        // Returns an unmodifiable copy, so callers cannot change the collected lines.
        return List.copyOf(lines);
    }

    /**
     * Runs only when memory diagnostics are enabled and the server is in the waiting state. It
     * never throws; each broken invariant is logged with the caller's reason. The invariants are
     * that waiting owns no match leases, that backend active runtimes equal registered runtime
     * levels, and that preparation leases do not exist while total leases are zero. For example, 1
     * preparation lease with 0 leases logs an error.
     */
    public void verifyWaitingOwnership(String reason) {
        if (!MemoryDiagnostics.enabled() || !waiting.getAsBoolean()) return;
        WorldHostDiagnostics diagnostics = worldHost.diagnostics();
        if (diagnostics.matchLeases() != 0) {
            Veiled.LOGGER.error(
                    "[MEM] {}: waiting state still owns {} match runtime(s)",
                    reason,
                    diagnostics.matchLeases());
        }
        DynamicWorldDiagnostics backend = diagnostics.backend();
        if (backend.registeredRuntimeLevels() != backend.activeRuntimes()) {
            Veiled.LOGGER.error(
                    "[MEM] {}: backend active runtime count {} differs from registered runtime-level count {}",
                    reason,
                    backend.activeRuntimes(),
                    backend.registeredRuntimeLevels());
        }
        if (diagnostics.preparationLeases() != 0 && diagnostics.leases() == 0) {
            Veiled.LOGGER.error("[MEM] {}: {} preparation lease(s) exist without world leases", reason,
                    diagnostics.preparationLeases());
        }
    }
}
