/*
 * Tracks, per runtime id, the preparation work that readies a world for a lobby, match, editor,
 * preview or template, and hands out futures for each. A State holds up to six slots, and prune
 * drops the State once all of them are empty. Match preparation is a chain of stages run on the
 * server executor: initial chunks, artifact load, a position plan built on a geometry worker,
 * entrance chunks with room-border cleanup, portal validation, and finally a PreparedMatchRuntime.
 * Each stage first rechecks the lease and that its handle still owns the slot, so a release or
 * cancel makes pending stages fail with CancellationException. tick advances lobby jobs and border
 * cleanup, reports progress and prunes empty entries.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalGeometryValidator;
import net.dornerex.veiled.infrastructure.acoustic.access.PortalRoomIndex;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.world.VeiledWorldConfig;
import net.dornerex.veiled.infrastructure.world.WorldLease;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.runtime.RoomBorderCleanupJob;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.infrastructure.world.worker.OwnerResultMailbox;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.position.RuntimePositionPlan;
import net.dornerex.veiled.position.RuntimePositionPlanBuilder;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.dornerex.veiled.server.spatial.VoiceContributionSink;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

final class RuntimePreparationCoordinator {
    /**
     * Per-runtime slots, each non-null while its work is owned here. progress is set only by
     * prepareMatchWorld, and tick uses it for chunk and border progress reports.
     */
    private static final class State {
        private LobbyPreparationJob spatial;
        private ChunkPreparationHandle preparation;
        private MatchChunkPreparation match;
        private MatchChunkPreparation prefetch;
        private RoomBorderCleanupJob cleanup;
        private Consumer<MatchPreparationProgress> progress;
    }

    /**
     * Plain HashMap with no locking; the async stages read and write it only from callbacks
     * scheduled on the server executor.
     */
    private final Map<String, State> states = new HashMap<>();
    private final MinecraftServer server;
    private final WorldPreparationService preparation;
    private final RuntimeArtifactResidency artifactResidency;
    private final BiFunction<RuntimeMap, WorldPurpose, WorldLease> leases;
    private final VeiledWorldConfig config;
    /**
     * Runs the position plan builds for match preparation.
     */
    private final WorldIoExecutor geometryTasks;
    /**
     * Runs the lobby artifact reads submitted by prepareSpatialWorld.
     */
    private final WorldIoExecutor artifactIo;

    record SpatialRuntime(AcousticRuntime acoustic, LobbyChunkPreparation.Active chunks) {
        /**
         * The chunks are closed after the acoustic runtime is released; if that release throws,
         * the chunks go to ResourceCleanup.closeAfterFailure with the failure, which is then
         * rethrown.
         */
        void release() {
            try {
                acoustic.release();
            } catch (RuntimeException failure) {
                ResourceCleanup.closeAfterFailure(chunks, failure);
                throw failure;
            }
            chunks.close();
        }
    }

    /**
     * Lobby acoustic runtimes keyed by runtime id; tick ticks their chunks on each call, and
     * beginShutdown cancels their background chunk work.
     */
    private final Map<String, SpatialRuntime> spatialRuntimes = new HashMap<>();
    /**
     * Passed to every AcousticRuntime built here and to the lobby job's tick.
     */
    private final ExecutorService acousticRuntimeWorkers;

    RuntimePreparationCoordinator(MinecraftServer server, WorldPreparationService preparation,
            RuntimeArtifactResidency artifacts, BiFunction<RuntimeMap, WorldPurpose, WorldLease> leases, VeiledWorldConfig config,
            WorldIoExecutor geometryTasks, WorldIoExecutor artifactIo, ExecutorService acousticRuntimeWorkers) {
        this.server = server;
        this.preparation = preparation;
        this.artifactResidency = artifacts;
        this.leases = leases;
        this.config = config;
        this.geometryTasks = geometryTasks;
        this.acousticRuntimeWorkers = acousticRuntimeWorkers;
        this.artifactIo = artifactIo;
    }

    /**
     * Only the call matters here: every caller discards the returned lease.
     */
    private WorldLease requireLease(RuntimeMap runtime, WorldPurpose purpose) {
        return leases.apply(runtime, purpose);
    }

    private State state(RuntimeMap runtime) {
        // Creates an empty State on first use; if a request is then rejected and leaves that State
        // empty, the prune pass in tick removes it.
        return states.computeIfAbsent(runtime.runtimeId(), ignored -> new State());
    }

    private void prune(String id, State state) {
        if (state.spatial == null && state.preparation == null && state.match == null
                && state.prefetch == null && state.cleanup == null && state.progress == null) {
            // remove(id, state) drops the entry only while it still maps to this instance, so
            // pruning a stale State never evicts a newer one with the same id.
            states.remove(id, state);
        }
    }

    CompletableFuture<PreparedSpatialRuntime> prepareSpatialWorld(
            RuntimeMap runtime, LobbyRelease release, SpatialContextId contextId,
            VoiceContributionSink sink) {
        // Convenience form with no installed lobby and System.nanoTime as the clock; it returns
        // only the result future.
        return prepareSpatialWorld(runtime, release, null, contextId, sink, System::nanoTime)
                .result();
    }

    OwnedSpatialPreparation prepareSpatialWorld(
            RuntimeMap runtime, LobbyRelease release, InstalledLobby installed,
            SpatialContextId contextId,
            VoiceContributionSink sink, LongSupplier clock) {
        WorldPurpose purpose = runtime.purpose();
        requireLease(runtime, purpose);
        if (!runtime.definition().equals(release.definition())) {
            throw new IllegalArgumentException("Lobby release definition mismatch");
        }
        // The request is refused while this runtime holds a lobby job, a chunk preparation or an
        // acoustic runtime, so each runtime has at most one lobby preparation.
        State owned = state(runtime);
        if (owned.spatial != null || owned.preparation != null
                || spatialRuntimes.containsKey(runtime.runtimeId())) {
            throw new IllegalStateException("Spatial preparation already owned");
        }
        IoCancellation cancellation = new IoCancellation();
        Callable<RuntimeArtifactResidency.LoadedArtifacts> read =
                artifactResidency.lobbyRead(release, installed, cancellation);
        // The read runs on artifactIo under the ACOUSTIC_ARTIFACT_READ timer. Cancelling the
        // submission requests the IoCancellation, and both the submission and the mailbox get
        // LoadedArtifacts::close for artifacts they have to discard.
        WorldIoExecutor.CancellableSubmission<RuntimeArtifactResidency.LoadedArtifacts> work =
                artifactIo.submitCancellable(
                        () -> PerformanceTimer.measure(
                                PerformanceStage.ACOUSTIC_ARTIFACT_READ, read),
                        cancellation::request, RuntimeArtifactResidency.LoadedArtifacts::close);
        OwnerResultMailbox<RuntimeArtifactResidency.LoadedArtifacts> mailbox =
                new OwnerResultMailbox<>(
                        work, RuntimeArtifactResidency.LoadedArtifacts::close);
        // From here on the job owns the slot and is advanced by tick.
        owned.spatial = new LobbyPreparationJob(runtime, installed, contextId, sink,
                cancellation, mailbox, clock);
        return owned.spatial.handle();
    }

    void releaseSpatialAcoustics(String runtimeId) {
        SpatialRuntime runtime = spatialRuntimes.get(runtimeId);
        if (runtime == null) {
            return;
        }
        // Release comes before removal, so if release throws the entry stays in spatialRuntimes.
        runtime.release();
        spatialRuntimes.remove(runtimeId, runtime);
    }

    /**
     * Without awaitSettlement the lobby job is dropped even if its work is still running.
     */
    void retireSpatialPreparation(RuntimeMap runtime, boolean awaitSettlement) {
        State owned = states.get(runtime.runtimeId());
        if (owned == null || owned.spatial == null) {
            return;
        }
        OwnedSpatialPreparation attempt = owned.spatial.handle();
        // With awaitSettlement the slot is kept while any of the three futures is still pending.
        if (awaitSettlement && (!attempt.workersFinished().isDone()
                || !attempt.settled().isDone() || !attempt.artifactCleanup().isDone())) {
            throw new IllegalStateException("Primary lobby preparation is still settling");
        }
        owned.spatial = null;
        prune(runtime.runtimeId(), owned);
    }

    record DetachedPrimaryPreparation(
            CompletableFuture<Void> cleanup, Supplier<CompletableFuture<Void>> otherWorkers) {}

    /**
     * Cancels the lobby job and frees its slot at once, returning null when there is none. The
     * caller gets the job's artifact cleanup future and its otherArtifactWorkers supplier, so it
     * can wait for the detached work.
     */
    DetachedPrimaryPreparation detachPrimaryLobbyPreparation(RuntimeMap runtime) {
        State owned = states.get(runtime.runtimeId());
        if (owned == null || owned.spatial == null) {
            return null;
        }
        LobbyPreparationJob spatial = owned.spatial;
        OwnedSpatialPreparation attempt = spatial.handle();
        attempt.cancel();
        owned.spatial = null;
        prune(runtime.runtimeId(), owned);
        return new DetachedPrimaryPreparation(
                attempt.artifactCleanup(), spatial.otherArtifactWorkers(artifactIo));
    }

    CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(
            RuntimeMap runtime, Consumer<MatchPreparationProgress> progress) {
        requireLease(runtime, WorldPurpose.MATCH);
        progress.accept(MatchPreparationProgress.stage(
                MatchPreparationStage.LOADING_CHUNKS));
        State owned = state(runtime);
        // The chunk work starts before the ownership check, so a duplicate request cancels its own
        // new handle and throws, after LOADING_CHUNKS has already been reported.
        MatchChunkPreparation chunks = preparation.prepareMatchStaged(
                runtime.level(), runtime.definition());
        if (owned.match != null) {
            chunks.cancel();
            throw new IllegalStateException("Runtime already has match preparation");
        }
        // The match slot is not cleared on success. It stays until activatePreparedRuntime moves
        // it to prefetch or releasePreparation cancels it.
        owned.match = chunks;
        owned.progress = progress;
        // Every stage runs on the server executor and starts with requireMatchPreparation, so a
        // release or a failed phase stops the chain at the next stage boundary.
        return chunks.readiness().initialReady().thenComposeAsync(ignored -> {
            requireMatchPreparation(runtime, owned, chunks);
            progress.accept(MatchPreparationProgress.stage(
                    MatchPreparationStage.LOADING_ACOUSTICS));
            return artifactResidency.load(runtime, chunks);
        }, server).thenComposeAsync(loaded -> {
            requireMatchPreparation(runtime, owned, chunks);
            MapDefinition definition = runtime.definition();
            progress.accept(MatchPreparationProgress.stage(
                    MatchPreparationStage.VALIDATING_ACOUSTICS));
            AcousticTopology topology = loaded.topology();
            WorldIoExecutor.Submission<RuntimePositionPlan> planning =
                    geometryTasks.submit(() -> PerformanceTimer.measure(
                            PerformanceStage.POSITION_PLAN_BUILD,
                            () -> new RuntimePositionPlanBuilder()
                                    .build(definition, topology)));
            // The plan's completion is taken only after the geometry worker reports finished, so
            // the next stage never starts while the builder may still be running.
            return planning.workerFinished().thenCompose(nothing -> planning.completion());
        }, server).thenComposeAsync(positions -> {
            requireMatchPreparation(runtime, owned, chunks);
            RuntimeArtifactResidency.LoadedArtifacts loaded =
                    artifactResidency.retainRuntime(runtime, chunks);
            AcousticTopology topology = loaded.topology();
            if (topology.requiresMatchTemplate() && !loaded.matchTemplate()) {
                throw new IllegalStateException(
                        "Published revision is missing its match template");
            }
            progress.accept(MatchPreparationProgress.stage(
                    MatchPreparationStage.VALIDATING_ACOUSTICS));
            // Entrance chunks are those of portals that touch a house room chosen by the plan. A
            // block coordinate shifts right by 4 to give its chunk, so a portal at x=37, z=-5
            // packs chunk (2, -1), and the set keeps one entry for portals that share a chunk.
            var ownedRooms = new HashSet<AcousticRoomId>(
                    positions.houseRooms().values());
            var portalRooms = new PortalRoomIndex(topology);
            var requiredEntrances = new HashSet<Long>();
            for (PortalDescriptor portal : topology.portals()) {
                if (portalRooms.rooms(portal.position()).stream()
                        .anyMatch(ownedRooms::contains)) {
                    requiredEntrances.add(ChunkPos.pack(portal.position().getX() >> 4,
                            portal.position().getZ() >> 4));
                }
            }
            ChunkPreparationHandle entrancesHandle =
                    preparation.prepareRequiredChunks(runtime.level(), requiredEntrances);
            chunks.require(entrancesHandle);
            progress.accept(MatchPreparationProgress.stage(
                    MatchPreparationStage.REMOVING_ROOM_BORDERS));
            // With a match template loaded there are no borders to process, so the job gets an
            // empty list; otherwise it gets the topology's room border positions.
            RoomBorderCleanupJob cleanup = new RoomBorderCleanupJob(
                    runtime.level(),
                    loaded.matchTemplate() ? List.of()
                            : topology.roomBorderPositions());
            // tick steps this job in budgeted slices and clears the slot once its future is done.
            owned.cleanup = cleanup;
            CompletableFuture<Void> entrancesReady = entrancesHandle.future()
                    .thenApply(ignored -> null);
            // Portal validation starts only after both the border cleanup and the entrance chunks
            // have completed.
            return CompletableFuture.allOf(cleanup.future(), entrancesReady).thenApplyAsync(
                    ignored -> {
                        requireMatchPreparation(runtime, owned, chunks);
                        progress.accept(MatchPreparationProgress.stage(
                                MatchPreparationStage.VALIDATING_PORTALS));
                        new MatchPortalGeometryValidator().validate(
                                runtime.level(), topology, Set.copyOf(ownedRooms));
                        requireMatchPreparation(runtime, owned, chunks);
                        progress.accept(MatchPreparationProgress.stage(
                                MatchPreparationStage.PREPARING_SESSION));
                        // The navigation graph is passed only when navigationGraphSharing is on;
                        // otherwise the argument is null.
                        return new PreparedMatchRuntime(
                                runtime,
                                new AcousticRuntime(runtime.level(),
                                        topology, config.acousticSearchMode(),
                                        acousticRuntimeWorkers),
                                positions,
                                config.navigationGraphSharing()
                                        ? loaded.navigation() : null,
                                chunks.readiness().phaseReady());
                    }, server);
        }, server).whenCompleteAsync((ignored, failure) -> {
            // Runs on success and on failure. The preparation hold on the artifacts is always
            // released. progress and, on failure, the runtime artifacts are touched only while
            // this chain still owns the match slot, because releasePreparation has already
            // released the runtime when it cleared the slot.
            artifactResidency.releasePreparation(chunks);
            if (states.get(runtime.runtimeId()) == owned && owned.match == chunks) {
                owned.progress = null;
                if (failure != null) {
                    artifactResidency.releaseRuntime(runtime.runtimeId());
                }
            }
            prune(runtime.runtimeId(), owned);
        }, server);
    }

    private void requireMatchPreparation(RuntimeMap runtime, State owned,
            MatchChunkPreparation handle) {
        requireLease(runtime, WorldPurpose.MATCH);
        // A null State or handle, a replaced State or a changed match slot all count as released.
        if (owned == null || handle == null || states.get(runtime.runtimeId()) != owned
                || owned.match != handle) {
            throw new CancellationException("Match preparation was released");
        }
        // join on an exceptionally completed phaseReady rethrows its failure as a
        // CompletionException, so the chain fails with the chunk error instead of continuing.
        if (handle.readiness().phaseReady().isCompletedExceptionally()) {
            handle.readiness().phaseReady().join();
        }
    }

    /**
     * Editor and preview preparation differ only in the lease purpose and the chunk work they
     * start.
     */
    CompletableFuture<Void> prepareEditorWorld(RuntimeMap runtime) {
        requireLease(runtime, WorldPurpose.EDIT);
        return registerPreparation(runtime, WorldPurpose.EDIT,
                preparation.prepareNewEditorAsync(
                        runtime.level(), runtime.definition().daySpawn()));
    }

    CompletableFuture<Void> preparePreviewWorld(RuntimeMap runtime) {
        requireLease(runtime, WorldPurpose.PREVIEW);
        return registerPreparation(runtime, WorldPurpose.PREVIEW,
                preparation.preparePreviewAsync(runtime.level(), runtime.definition()));
    }

    /**
     * A second chunk preparation for the runtime is refused after its new handle is cancelled. The
     * slot stays filled after the handle completes. If the slot was released or replaced before
     * the server executor runs the check, the returned future fails with CancellationException.
     */
    CompletableFuture<Void> registerPreparation(
            RuntimeMap runtime, WorldPurpose expected, ChunkPreparationHandle handle) {
        State owned = state(runtime);
        if (owned.preparation != null) {
            handle.cancel();
            throw new IllegalStateException("Runtime already has preparation work: "
                    + runtime.runtimeId());
        }
        owned.preparation = handle;
        return handle.future().thenAcceptAsync(
                prepared -> requirePreparation(runtime, expected, owned, handle), server);
    }

    /**
     * Cancels the match, prefetch and chunk-preparation work but leaves the lobby job, border
     * cleanup and progress in place. The match slot is cleared before its cancel so that the
     * chain's ownership checks already see it as released.
     */
    void releasePreparation(RuntimeMap runtime) {
        State owned = states.get(runtime.runtimeId());
        if (owned == null) {
            return;
        }
        if (owned.match != null) {
            MatchChunkPreparation pending = owned.match;
            owned.match = null;
            pending.cancel();
            artifactResidency.releasePreparation(pending);
            artifactResidency.releaseRuntime(runtime.runtimeId());
        }
        if (owned.prefetch != null) {
            owned.prefetch.cancel();
            owned.prefetch = null;
        }
        if (owned.preparation != null) {
            owned.preparation.cancel();
            owned.preparation = null;
        }
        prune(runtime.runtimeId(), owned);
    }

    /**
     * Needs a match slot still owned from prepareMatchWorld, or else it throws
     * CancellationException. The chunks move to the prefetch slot; when allReady settles, any
     * failure is counted and logged and the chunks are released, unless releasePreparation or a
     * new State has taken over in the meantime.
     */
    void activatePreparedRuntime(RuntimeMap runtime) {
        State owned = states.get(runtime.runtimeId());
        MatchChunkPreparation chunks = owned == null ? null : owned.match;
        requireMatchPreparation(runtime, owned, chunks);
        // join blocks the caller until phaseReady completes and rethrows its failure.
        chunks.readiness().phaseReady().join();
        chunks.transferToRuntime();
        owned.match = null;
        owned.prefetch = chunks;
        chunks.readiness().allReady().whenCompleteAsync((ignored, failure) -> {
            if (states.get(runtime.runtimeId()) != owned || owned.prefetch != chunks) {
                return;
            }
            if (failure != null) {
                PerformanceRegistry.shared.add(
                        PerformanceCounter.CHUNK_BACKGROUND_FAILURES, 1L);
                Veiled.LOGGER.warn("Background chunk preparation failed for {}",
                        runtime.runtimeId(), failure);
            }
            chunks.release();
            owned.prefetch = null;
            prune(runtime.runtimeId(), owned);
        }, server);
    }

    /**
     * A lobby job takes priority: only that job is cancelled, and its slot stays. Without one,
     * border cleanup, progress and all chunk work are cancelled.
     */
    void cancelPreparation(RuntimeMap runtime) {
        State owned = states.get(runtime.runtimeId());
        if (owned != null && owned.spatial != null) {
            owned.spatial.handle().cancel();
            return;
        }
        cancelPreparationTickets(runtime);
    }

    private void cancelPreparationTickets(RuntimeMap runtime) {
        State owned = states.get(runtime.runtimeId());
        if (owned == null) {
            return;
        }
        if (owned.cleanup != null) {
            owned.cleanup.cancel();
            owned.cleanup = null;
        }
        owned.progress = null;
        releasePreparation(runtime);
    }

    /**
     * Registers match chunk work under the PREVIEW purpose, then runs a border cleanup over the
     * whole topology, then calls publish. Each step first rechecks the lease and slot ownership.
     */
    CompletableFuture<Void> prepareTemplate(
            RuntimeMap runtime, MapDefinition definition, AcousticTopology topology,
            Supplier<CompletableFuture<Void>> publish) {
        ChunkPreparationHandle handle =
                preparation.prepareMatch(runtime.level(), definition);
        CompletableFuture<Void> ready =
                registerPreparation(runtime, WorldPurpose.PREVIEW, handle);
        // Returns the State that registerPreparation filled: its occupied preparation slot keeps
        // prune from removing it.
        State owned = state(runtime);
        return ready.thenComposeAsync(ignored -> {
            requirePreparation(runtime, WorldPurpose.PREVIEW, owned, handle);
            RoomBorderCleanupJob cleanup = new RoomBorderCleanupJob(
                    runtime.level(), topology);
            owned.cleanup = cleanup;
            return cleanup.future();
        }, server).thenComposeAsync(ignored -> {
            requirePreparation(runtime, WorldPurpose.PREVIEW, owned, handle);
            return publish.get();
        }, server);
    }

    private void requirePreparation(RuntimeMap runtime, WorldPurpose purpose, State owned,
            ChunkPreparationHandle handle) {
        requireLease(runtime, purpose);
        // The check goes by identity, so a new State or handle for the same runtime id makes older
        // continuations fail.
        if (states.get(runtime.runtimeId()) != owned || owned.preparation != handle) {
            throw new CancellationException("Preparation was released");
        }
    }

    /**
     * Each State adds 0 to 3, one for each of its preparation, match and prefetch slots. Lobby
     * jobs and cleanup jobs are not counted.
     */
    int count() {
        return states.values().stream()
                .mapToInt(s -> (s.preparation == null ? 0 : 1)
                        + (s.match == null ? 0 : 1) + (s.prefetch == null ? 0 : 1))
                .sum();
    }

    /**
     * Cancels all the work but clears no slots; shutdownSettled reports when the lobby jobs have
     * wound down, and finishShutdown drops the map. Iterating a copy of the values keeps the loop
     * valid even if a cancel call changes states.
     */
    void beginShutdown() {
        spatialRuntimes.values().forEach(runtime -> runtime.chunks().cancelBackground());
        for (State owned : List.copyOf(states.values())) {
            if (owned.spatial != null) {
                owned.spatial.handle().cancel();
            }
            if (owned.preparation != null) {
                owned.preparation.cancel();
            }
            if (owned.match != null) {
                owned.match.cancel();
            }
            if (owned.prefetch != null) {
                owned.prefetch.cancel();
            }
            if (owned.cleanup != null) {
                owned.cleanup.cancel();
            }
        }
    }

    /**
     * Only lobby jobs are checked. With none, allMatch on the empty stream returns true.
     */
    boolean shutdownSettled() {
        return states.values().stream()
                .map(owned -> owned.spatial)
                .filter(Objects::nonNull)
                .map(LobbyPreparationJob::handle)
                .allMatch(owned -> owned.settled().isDone()
                        && owned.workersFinished().isDone()
                        && owned.artifactCleanup().isDone());
    }

    void finishShutdown() {
        states.clear();
    }

    /**
     * Steps each owned job once per call. The entries are iterated from a copy because prune
     * removes entries inside the loop, which would break direct HashMap iteration.
     */
    void tick() {
        spatialRuntimes.forEach((runtimeId, runtime) ->
                runtime.chunks().tick(runtimeId));
        for (Map.Entry<String, State> entry :
                List.copyOf(states.entrySet())) {
            State owned = entry.getValue();
            LobbyPreparationJob spatial = owned.spatial;
            // Terminal lobby jobs are skipped. A lease check or tick that throws fails the handle
            // with that error and then cancels it.
            if (spatial != null && !spatial.handle().terminal()) {
                try {
                    RuntimeMap runtime = spatial.runtime();
                    requireLease(runtime, runtime.purpose());
                    spatial.tick(preparation, artifactResidency,
                            config.acousticSearchMode(), acousticRuntimeWorkers,
                            spatialRuntimes);
                } catch (RuntimeException failure) {
                    spatial.handle().fail(failure);
                    spatial.handle().cancel();
                }
            }
            RoomBorderCleanupJob cleanup = owned.cleanup;
            if (cleanup != null) {
                // Each call steps the job within the configured per-tick block and nanosecond
                // budgets, which spreads the cleanup over many ticks.
                cleanup.step(config.preparationLimits().borderBlocksPerTick(),
                        config.preparationLimits().borderNanosPerTick());
                if (owned.progress != null) {
                    owned.progress.accept(new MatchPreparationProgress(
                            MatchPreparationStage.REMOVING_ROOM_BORDERS,
                            cleanup.processed(), cleanup.total(),
                            "removed=" + cleanup.removed()));
                }
                // The identity check keeps any job that replaced this one during the step or the
                // progress callback.
                if (cleanup.future().isDone() && owned.cleanup == cleanup) {
                    owned.cleanup = null;
                }
            }
            if (owned.progress != null) {
                MatchChunkPreparation match = owned.match;
                // Chunk counts are reported only while loading is unfinished: for the match until
                // its initial chunks are ready, and for the preparation handle until its future
                // completes.
                if (match != null && !match.readiness().initialReady().isDone()) {
                    owned.progress.accept(new MatchPreparationProgress(
                            MatchPreparationStage.LOADING_CHUNKS,
                            match.completedChunks(), match.requiredChunks(), "initial"));
                }
                ChunkPreparationHandle chunks = owned.preparation;
                if (chunks != null && !chunks.future().isDone()) {
                    owned.progress.accept(new MatchPreparationProgress(
                            MatchPreparationStage.LOADING_CHUNKS,
                            chunks.completedChunks(), chunks.requiredChunks(), ""));
                }
            }
            prune(entry.getKey(), owned);
        }
    }
}
