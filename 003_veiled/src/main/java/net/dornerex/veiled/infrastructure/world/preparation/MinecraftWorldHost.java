/*
 * Hosts the server's runtime worlds (lobbies, matches, editors, previews and publication) by
 * cloning dimensions through a backend, recording each one as a lease, and passing work to owner
 * objects that share that lease registry. acquireAsync is the one clone path: it checks the lease
 * id on the server thread, clones, then installs the lease and builds a bounded RuntimeMap back on
 * the server executor, undoing both steps on failure. The editor, preview, publication and match
 * owners, and the preparation coordinator, are built once in the private constructor around one
 * shared lease registry, artifact residency and worker pools. Shutdown has two phases:
 * beginShutdown cancels work and starts drains, and finishShutdown waits for them until a deadline
 * before it releases leases, acoustics, residency and match sources. The primary lobby is bound to
 * the overworld instead of being cloned, and it can only be prepared and detached through its
 * installation receipt.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationCoordinator;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationKey;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.ResolvedMatchSource;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.VeiledWorldConfig;
import net.dornerex.veiled.infrastructure.world.WorldHost;
import net.dornerex.veiled.infrastructure.world.WorldHostDiagnostics;
import net.dornerex.veiled.infrastructure.world.WorldLease;
import net.dornerex.veiled.infrastructure.world.WorldLifecycleOwnership;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.infrastructure.world.hosting.MatchWorldOwner;
import net.dornerex.veiled.infrastructure.world.hosting.RuntimeLeaseRegistry;
import net.dornerex.veiled.infrastructure.world.runtime.DynamicDimensionBackend;
import net.dornerex.veiled.infrastructure.world.worker.VeiledWorkerScheduler;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.hosting.ManagedHostBootstrap;
import net.dornerex.veiled.server.lifecycle.DetachedStorageDrain;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.dornerex.veiled.server.spatial.VoiceContributionSink;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class MinecraftWorldHost implements WorldHost {
    /**
     * Wraps the same bounded pool as acousticWorkers, so geometry tasks and acoustic compilation
     * compete for one set of threads; its drain is awaited during shutdown.
     */
    private final WorldIoExecutor geometryTasks;

    @Override
    public WorldLocation waitingAnchor() {
        // When no hosted server context exists for this server, waiting players go to the
        // configured lobby. Otherwise they go to the fixed bootstrap anchor in the overworld.
        return HostedServerContexts.get(server) == null
                ? lobby()
                : new WorldLocation(server.overworld(), ManagedHostBootstrap.ANCHOR);
    }
    /**
     * Runs artifact load and store jobs submitted through submitArtifactJob, including those from
     * RuntimeArtifactResidency. Its drain future is what finishShutdown waits on unless a detached
     * primary lobby supplied its own worker future.
     */
    private final WorldIoExecutor artifactIo = new WorldIoExecutor("Veiled-Artifact-IO", 64);
    private final MinecraftServer server;
    private final DynamicDimensionBackend backend;
    private final VeiledWorldConfig config;
    private final WorldPreparationService preparation;
    private final AcousticCompilationCoordinator acoustics;
    private final ExecutorService acousticWorkers;
    private final AcousticArtifactStore acousticArtifacts;
    private final RuntimeArtifactResidency artifactResidency;
    private final RuntimePreparationCoordinator preparations;

    /**
     * Reports the residency status directly; diagnostics() includes the same value alongside the
     * load count.
     */
    public ArtifactResidency.Status artifactMemory() {
        return artifactResidency.status();
    }
    /**
     * Match sources keyed by runtime id. The map is shared with MatchWorldOwner and read by
     * artifact residency through matchSources::get, and finishShutdown releases every remaining
     * entry. It is a plain HashMap, so the code touches it from the server thread.
     */
    private final Map<String, ResolvedMatchSource> matchSources = new HashMap<>();
    private final EditorWorldOwner editors;
    private final PreviewWorldOwner previews;
    private final PublicationWorldOwner publication;
    private final EditorAcousticInspections inspections;
    private final RuntimeLeaseRegistry leases;
    /**
     * Separate pool for acoustic runtime work, passed only to the preparation coordinator.
     * beginShutdown calls shutdown() on it, and finishShutdown waits until it reports terminated.
     */
    private final java.util.concurrent.ThreadPoolExecutor acousticRuntimeWorkers =
            VeiledWorkerScheduler.boundedPool(
                    VeiledWorkerScheduler.WorkerDomain.ACOUSTIC_RUNTIME,
                    2,
                    32);
    private final MatchWorldOwner matches;
    /**
     * Maps each lobby context to the runtime id of a clone that is still in flight, so the clone
     * can be cancelled by context or at shutdown. Entries are added in createLobbyWorldAsync and
     * removed when that future completes.
     */
    private final Map<SpatialContextId, String> lobbyCreations = new HashMap<>();
    private final SpatialArtifactPins artifactPins;
    private final InstalledLobby installedPrimary;
    /**
     * Null until configureScenes runs once. While it is null, enterLobby falls back to the
     * interface default and leaveScene does nothing.
     */
    private PlayerSceneTransitionService scenes;

    /**
     * Non-null once beginShutdown has run, which makes a second beginShutdown call return
     * immediately.
     */
    private CompletableFuture<Void> artifactDrain;
    private CompletableFuture<Void> geometryDrain;
    /**
     * Once true, finishShutdown returns a settled outcome without doing any more work.
     */
    private boolean shutdownSettled;
    /**
     * Set only when the primary lobby is detached. finishShutdown then waits on this supplier's
     * future instead of artifactDrain, and it refuses to settle while any disposable lease
     * remains.
     */
    private Supplier<CompletableFuture<Void>> otherArtifactWorkers;


    public void configureScenes(PlayerSceneTransitionService scenes) {
        // Rejects a second configuration, so scene ownership cannot be swapped after players start
        // using it.
        if (this.scenes != null) throw new IllegalStateException("Scene ownership already configured");
        this.scenes = java.util.Objects.requireNonNull(scenes);
    }

    @Override
    public void enterLobby(ServerPlayer player) {
        if (scenes == null) WorldHost.super.enterLobby(player);
        else scenes.enterLobby(player);
    }

    @Override
    public void leaveScene(ServerPlayer player) {
        if (scenes != null) scenes.leave(player);
    }

    @Override
    public SpatialArtifactPins artifactPins() {
        return artifactPins;
    }

    @Override
    public RuntimeMap bindPrimaryLobby(InstalledLobby installed, SpatialContextId context) {
        // Checks the server thread and the installation receipt before touching the overworld or
        // the lease registry.
        requireInstallation(installed);
        ServerLevel level = server.overworld();
        // The primary lobby must be the server's real overworld. The level must be non-null, keyed
        // as OVERWORLD, and the same instance the server returns for that key.
        if (level == null || !level.dimension().equals(Level.OVERWORLD)
                || server.getLevel(Level.OVERWORLD) != level) {
            throw new IllegalStateException("Primary level is unavailable");
        }
        // The definition comes from this host's own installed lobby, not from the argument. The
        // argument only has to carry a matching receipt.
        var map = installedPrimary.release().definition();
        if (map.kind() != net.dornerex.veiled.map.model.MapKind.LOBBY)
            throw new IllegalArgumentException("Lobby definition required");
        // Passes only when clamping the lobby's vertical bounds to the overworld's min and max Y
        // leaves them unchanged. For example, bounds reaching above the level's max Y would be
        // altered by clamping and rejected.
        if (!map.verticalBounds().equals(map.verticalBounds()
                .clampedTo(level.getMinY(), level.getMaxY())))
            throw new IllegalArgumentException("Lobby bounds exceed primary level");
        // Derives the lease id from the context UUID with hyphens removed. A context of
        // 123e4567-e89b-12d3-a456-426614174000 gives
        // primary_lobby_123e4567e89b12d3a456426614174000.
        var id = "primary_lobby_" + context.value().toString().replace("-", "");
        // Registers the overworld under SERVER_PRIMARY ownership. That ownership is what release()
        // treats as non-disposable, and what prepareLobbyWorld refuses to handle.
        leases.install(new WorldLease(id, WorldPurpose.LOBBY, context.value(),
                map.worldTemplateId(), level, WorldLifecycleOwnership.SERVER_PRIMARY));
        return new RuntimeMap(map, id, level, WorldPurpose.LOBBY);
    }

    @Override
    public OwnedSpatialPreparation prepareInstalledLobby(
            RuntimeMap runtime,
            InstalledLobby installed,
            VoiceContributionSink sink,
            java.util.function.LongSupplier clock
    ) {
        requireInstallation(installed);
        WorldLease lease = leases.require(runtime, WorldPurpose.LOBBY);
        // Installed preparation and prepareLobbyWorld split lobby leases by ownership: this path
        // accepts only SERVER_PRIMARY, and the other rejects it.
        if (lease.ownership() != WorldLifecycleOwnership.SERVER_PRIMARY)
            throw new IllegalArgumentException("Installed preparation requires a primary lobby binding");
        return preparations.prepareSpatialWorld(
                runtime,
                installedPrimary.release(),
                installedPrimary,
                new SpatialContextId(lease.owner()),
                sink,
                clock);
    }

    private void requireInstallation(InstalledLobby installed) {
        // The lease registry and the installed lobby are touched here, so callers off the server
        // thread are rejected first.
        if (!server.isSameThread())
            throw new IllegalStateException("Primary lobby requires the server thread");
        // Receipts are compared by equals. A host built without an installed lobby rejects every
        // installation.
        if (installedPrimary == null
                || !installedPrimary.receipt().equals(installed.receipt()))
            throw new IllegalArgumentException("Installation is not owned by this server");
    }
    @Override
    public CompletableFuture<RuntimeMap> createLobbyWorldAsync(
            MapDefinition map,
            SpatialContextId id
    ) {
        // Only LOBBY-kind definitions may be cloned through this path.
        if (map.kind() != net.dornerex.veiled.map.model.MapKind.LOBBY)
            throw new IllegalArgumentException("Lobby map required");
        // The runtime id is "lobby_" plus the context UUID without hyphens, so the same context
        // always maps to the same id. acquireAsync rejects a second clone under that id while the
        // first lease exists.
        var runtimeId = "lobby_" + id.value().toString().replace("-", "");
        // Recorded before the clone starts, so cancelLobbyWorldCreation can reach the backend
        // clone while it is still pending.
        lobbyCreations.put(id, runtimeId);
        return acquireAsync(
                runtimeId,
                WorldPurpose.LOBBY,
                id.value(),
                map,
                WorldSource.runtimeTemplate(map.worldTemplateId(), map.artifactRevision()))
                .whenCompleteAsync((world, failure) ->
                        lobbyCreations.remove(id, runtimeId), server);
    }

    @Override
    public void cancelLobbyWorldCreation(SpatialContextId id) {
        // Does nothing when the context has no clone in flight, for example after the creation
        // future has already completed.
        var runtimeId = lobbyCreations.get(id);
        if (runtimeId != null) backend.cancelClone(runtimeId);
    }

    @Override
    public CompletableFuture<PreparedSpatialRuntime> prepareLobbyWorld(
            RuntimeMap runtime,
            LobbyRelease release,
            VoiceContributionSink sink
    ) {
        WorldLease lease = leases.require(runtime, WorldPurpose.LOBBY);
        // Primary lobbies must go through prepareInstalledLobby; this method handles only cloned
        // lobby leases.
        if (lease.ownership() == WorldLifecycleOwnership.SERVER_PRIMARY)
            throw new IllegalArgumentException("Primary lobby requires installed preparation");
        return preparations.prepareSpatialWorld(
                runtime, release, new SpatialContextId(lease.owner()), sink);
    }

    @Override
    public CompletableFuture<PreparedSpatialRuntime> prepareCompiledPreview(
            RuntimeMap runtime,
            LobbyRelease release,
            SpatialContextId context,
            VoiceContributionSink sink
    ) {
        return previews.prepareCompiledPreview(runtime, release, context, sink);
    }

    public MinecraftWorldHost(MinecraftServer server, DynamicDimensionBackend backend, VeiledWorldConfig config) {
        // Uses the default acoustic artifact store under the game directory at
        // veiled-worlds/acoustics.
        this(server, backend, config, new AcousticArtifactStore(FabricLoader.getInstance().getGameDir().resolve("veiled-worlds/acoustics")));
    }

    public MinecraftWorldHost(
            MinecraftServer server,
            DynamicDimensionBackend backend,
            VeiledWorldConfig config,
            AcousticArtifactStore artifacts
    ) {
        // Sizes the preparation service from the configured outstanding-chunk limit.
        this(server, backend, config,
                new WorldPreparationService(config.preparationLimits().outstandingChunks()),
                artifacts);
    }

    public MinecraftWorldHost(MinecraftServer server, DynamicDimensionBackend backend, VeiledWorldConfig config, WorldPreparationService preparation) {
        this(server, backend, config, preparation, new AcousticArtifactStore(FabricLoader.getInstance().getGameDir().resolve("veiled-worlds/acoustics")));
    }
    public MinecraftWorldHost(
            MinecraftServer server,
            DynamicDimensionBackend backend,
            VeiledWorldConfig config,
            WorldPreparationService preparation,
            AcousticArtifactStore artifacts
    ) {
        // A host built this way has no installed primary lobby, so bindPrimaryLobby and
        // prepareInstalledLobby always throw for it.
        this(
                server,
                backend,
                config,
                preparation,
                artifacts,
                null,
                new SpatialArtifactPins());
    }
    public MinecraftWorldHost(
            MinecraftServer server,
            DynamicDimensionBackend backend,
            VeiledWorldConfig config,
            AcousticArtifactStore artifacts,
            InstalledLobby installed,
            SpatialArtifactPins pins) {
        this(
                server,
                backend,
                config,
                new WorldPreparationService(config.preparationLimits().outstandingChunks()),
                artifacts,
                installed,
                pins);
    }



    private MinecraftWorldHost(
            MinecraftServer server,
            DynamicDimensionBackend backend,
            VeiledWorldConfig config,
            WorldPreparationService preparation,
            AcousticArtifactStore artifacts,
            InstalledLobby installed,
            SpatialArtifactPins pins) {
        this.server = server;
        // Rejects an installation whose receipt differs from the one found through
        // PrimaryLobbyBootstrap for this server, or any installation when no bootstrap is found.
        if (installed != null) {
            var bootstrap = PrimaryLobbyBootstrap.find(server);
            if (bootstrap == null
                    || !bootstrap.installed().receipt().equals(installed.receipt()))
                throw new IllegalArgumentException(
                        "Primary lobby receipt does not match this server's save owner");
        }
        this.installedPrimary = installed;
        this.artifactPins = java.util.Objects.requireNonNull(pins);
        // The lease registry is created before every owner because each owner receives it. It also
        // receives the installation.
        this.leases = new RuntimeLeaseRegistry(server, backend, installed);
        this.backend = backend;
        // Match worlds are cloned with MATCH purpose and no owner UUID; the lambda routes them
        // through the same acquireAsync checks as every other clone.
        this.matches = new MatchWorldOwner(
                server,
                backend,
                leases,
                matchSources,
                (id, definition, source) ->
                        acquireAsync(id, WorldPurpose.MATCH, null, definition, source));
        this.config = config;
        // Residency is bounded by the configured retention bytes and loads artifacts through
        // submitArtifact. It checks match templates through the backend and finds sources through
        // matchSources.
        this.artifactResidency = new RuntimeArtifactResidency(
                config.artifactRetentionBytes(), backend::hasMatchTemplate,
                artifacts, this::submitArtifact, server, matchSources::get);
        this.preparation = preparation;
        this.acousticWorkers = VeiledWorkerScheduler.boundedPool(
                VeiledWorkerScheduler.WorkerDomain.GEOMETRY_COMPILATION,
                config.preparationLimits().geometryWorkers(),
                config.preparationLimits().geometryQueueCapacity()
        );
        // The cast relies on boundedPool returning a ThreadPoolExecutor, which the typed
        // initializer of acousticRuntimeWorkers also relies on.
        this.geometryTasks = new WorldIoExecutor((java.util.concurrent.ThreadPoolExecutor)acousticWorkers);
        this.preparations = new RuntimePreparationCoordinator(
                server, preparation, artifactResidency, leases::require, config, geometryTasks, artifactIo, acousticRuntimeWorkers);
        this.acousticArtifacts = artifacts;
        this.acoustics = new AcousticCompilationCoordinator(config.acousticBudget(), acousticWorkers, config.navigationPublicationMode());
        // Inspections resolve runtimes only through EDIT leases, so inspecting a non-editor
        // runtime fails in leases.require.
        this.inspections = new EditorAcousticInspections(
                server,
                preparation,
                acoustics,
                config.geometryCacheSections(),
                runtime -> leases.require(runtime, WorldPurpose.EDIT));
        // The editor, preview and publication owners all clone through acquireAsync. Publication
        // also gets release so it can dispose of the worlds it acquires.
        this.editors = new EditorWorldOwner(server, leases, config, preparations, preparation, inspections, this::acquireAsync);
        this.previews = new PreviewWorldOwner(preparations, leases, this::acquireAsync);
        this.publication = new PublicationWorldOwner(
                server, backend, leases, config, preparations, artifactPins,
                artifacts, artifactResidency, this::acquireAsync, this::release);
    }

    @Override
    public void tick() {
        // Advances the backend, publication, acoustic scanning and preparations once each, in this
        // fixed order, on every call.
        backend.tick();
        publication.tick();
        acoustics.tick(config.acousticScanMode());
        preparations.tick();
    }

    @Override
    public long shutdownBudgetMillis() {
        return config.shutdownBudgetMillis();
    }

    @Override
    public void shutdown() {
        // The deadline is measured against System.nanoTime from the configured shutdown budget.
        ShutdownDeadline deadline = ShutdownDeadline.after(
                java.time.Duration.ofMillis(shutdownBudgetMillis()),
                System::nanoTime);
        DrainOutcome outcome = finishShutdown(deadline);
        // Unlike finishShutdown, this method turns a retained outcome into an exception that
        // carries the outcome's text.
        if (!outcome.isSettled()) throw new IllegalStateException(outcome.toString());
    }

    @Override
    public DetachedStorageDrain detachPrimaryLobbyForShutdown(
            RuntimeMap runtime,
            AutoCloseable pin
    ) {
        // Detaches the primary lobby's preparation and lease so its storage can drain on its own
        // during shutdown.
        if (!server.isSameThread())
            throw new IllegalStateException("Primary lobby detachment requires the server thread");
        WorldLease lease = leases.require(runtime, WorldPurpose.LOBBY);
        if (lease.ownership() != WorldLifecycleOwnership.SERVER_PRIMARY)
            throw new IllegalArgumentException("Detachment requires the primary lobby binding");
        // Stops preparation and frees acoustics and artifact residency for this lease before the
        // preparation is detached and the lease removed.
        preparations.cancelPreparation(runtime);
        preparations.releaseSpatialAcoustics(lease.id());
        artifactResidency.releaseRuntime(lease.id());
        RuntimePreparationCoordinator.DetachedPrimaryPreparation detached =
                preparations.detachPrimaryLobbyPreparation(runtime);
        leases.remove(lease);
        CompletableFuture<Void> cleanup = CompletableFuture.completedFuture(null);
        if (detached != null) {
            // The detached preparation's workers take the place of artifactDrain in
            // finishShutdown's wait.
            otherArtifactWorkers = detached.otherWorkers();
            cleanup = detached.cleanup();
        }
        // The pin is released only after cleanup finishes. With no detached preparation, cleanup
        // is already complete.
        return DetachedStorageDrain.releaseAfter(
                "primary lobby artifacts", cleanup, pin);
    }

    @Override
    public void beginShutdown() {
        // artifactDrain doubles as the "already begun" flag, so repeated calls, including the one
        // inside finishShutdown, do nothing.
        if (artifactDrain != null) return;
        matches.cancelAll();
        // Iterates over a copy, so completion callbacks that remove entries from lobbyCreations
        // cannot disturb the loop.
        for (String runtimeId : List.copyOf(lobbyCreations.values())) {
            backend.cancelClone(runtimeId);
        }
        preparations.beginShutdown();
        inspections.cancelAll();
        // Drops compiled acoustics for every live lease so no compilation for them continues into
        // shutdown.
        for (WorldLease lease : leases.values())
            acoustics.invalidateRuntime(lease.id());
        backend.beginShutdown();
        // Drains start only after new work has been cancelled, so the futures cover what was
        // already queued. The runtime pool is told to stop accepting tasks last.
        artifactDrain = artifactIo.drain();
        geometryDrain = geometryTasks.drain();
        acousticRuntimeWorkers.shutdown();
    }

    @Override
    public DrainOutcome finishShutdown(ShutdownDeadline deadline) {
        if (shutdownSettled) return DrainOutcome.settled("world host");
        // Calling beginShutdown first lets finishShutdown run even when the two-phase entry point
        // was skipped.
        beginShutdown();
        CompletableFuture<Void> remainingArtifacts =
                otherArtifactWorkers == null ? artifactDrain : otherArtifactWorkers.get();
        // Waits, bounded by the deadline and with the server passed along, until the artifact
        // workers, geometry drain, both pools, preparations and inspections are all finished. If
        // any one is still busy, the host reports itself retained and does not release resources
        // under running workers.
        boolean workersSettled = deadline.await(server, () ->
                remainingArtifacts.isDone()
                        && geometryDrain.isDone()
                        && acousticWorkers.isTerminated()
                        && acousticRuntimeWorkers.isTerminated()
                        && preparations.shutdownSettled()
                        && inspections.shutdownSettled());
        if (!workersSettled) {
            return DrainOutcome.retained("world host", "Preparation, artifact, geometry, "
                    + "or acoustic workers still own runtime resources");
        }
        // The backend settles only after every worker has stopped, and a retained backend outcome
        // is returned unchanged.
        DrainOutcome backendOutcome = backend.finishShutdown(deadline);
        if (!backendOutcome.isSettled()) return backendOutcome;
        // After the primary lobby is detached, a disposable runtime still needs release() on the
        // server thread, so shutdown stays retained until none remains.
        if (otherArtifactWorkers != null
                && leases.values().stream().anyMatch(lease ->
                lease.ownership() == WorldLifecycleOwnership.DISPOSABLE_RUNTIME)) {
            return DrainOutcome.retained("world host",
                    "A disposable runtime still requires server-thread cleanup");
        }
        // Leases are not removed here. Their acoustics are released, and disposable levels also
        // drop their AcousticRuntime.
        for (WorldLease lease : leases.values()) {
            preparations.releaseSpatialAcoustics(lease.id());
            if (lease.ownership() == WorldLifecycleOwnership.DISPOSABLE_RUNTIME) {
                AcousticRuntime.release(lease.level());
            }
        }
        preparations.finishShutdown();
        artifactResidency.clear();
        // Iterates over a copy of the keys because releaseSource is handed this same map.
        for (String id : List.copyOf(matchSources.keySet())) {
            matches.releaseSource(id);
        }
        // Clears the detached worker supplier and marks the host settled, so later calls return at
        // once.
        otherArtifactWorkers = null;
        shutdownSettled = true;
        return DrainOutcome.settled("world host");
    }

    @Override
    public <T> CompletableFuture<T> submitArtifact(PerformanceStage stage, java.util.concurrent.Callable<T> operation) {
        WorldIoExecutor.Submission<T> work = submitArtifactJob(stage, operation);
        // The future completes only when the worker has finished and then the submission's own
        // completion future has completed.
        return work.workerFinished().thenCompose(ignored -> work.completion());
    }

    @Override
    public <T> WorldIoExecutor.Submission<T> submitArtifactJob(
            PerformanceStage stage,
            java.util.concurrent.Callable<T> operation
    ) {
        // Queue wait is measured from submission until the worker starts the job. Wall time runs
        // from submission until the worker finishes, and is recorded on success and on failure.
        long submitted = System.nanoTime();
        WorldIoExecutor.Submission<T> work = artifactIo.submit(() -> {
            PerformanceRegistry.shared.recordQueueWait(stage, System.nanoTime() - submitted);
            return PerformanceTimer.measure(stage, operation);
        });
        work.workerFinished().whenComplete((ignored, failure) ->
                PerformanceRegistry.shared.recordWall(stage, System.nanoTime() - submitted));
        return work;
    }

    @Override
    public WorldLocation lobby() {
        // Resolves the configured lobby level id as a dimension key on every call. It throws
        // rather than return a location in an unloaded level.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(config.lobbyLevelId()));
        ServerLevel level = server.getLevel(key);
        if (level == null) throw new IllegalStateException("Permanent lobby level is not loaded: " + config.lobbyLevelId());
        return new WorldLocation(level, config.lobbySpawn());
    }

    @Override
    public WorldHostDiagnostics diagnostics() {
        int match = 0;
        int edit = 0;
        int preview = 0;
        int lobby = 0;
        // Counts leases per purpose. The four cases cover MATCH, EDIT, PREVIEW and LOBBY, and a
        // primary lobby counts as LOBBY.
        for (WorldLease lease : leases.values()) {
            switch (lease.purpose()) {
                case MATCH -> match++;
                case EDIT -> edit++;
                case PREVIEW -> preview++;
                case LOBBY -> lobby++;
            }
        }
        return new WorldHostDiagnostics(leases.size(), match, edit, preview,
                preparations.count(), backend.diagnostics(), acoustics.jobCount(), acoustics.cacheCount(), lobby,
                artifactResidency.status(), artifactResidency.loadCount());
    }

    @Override
    public WorldState templateState(MapDefinition map) {
        return backend.templateState(map.worldTemplateId(), map.artifactRevision());
    }

    @Override
    public WorldState templateState(MapDefinition map, WorldPurpose purpose) {
        // The backend receives only a flag for whether the purpose is EDIT; every other purpose is
        // looked up the same way.
        return backend.templateState(map.worldTemplateId(), map.artifactRevision(), purpose == WorldPurpose.EDIT);
    }

    @Override
    public RuntimeMap createMatchWorld(MapDefinition map, MatchId matchId) {
        // Blocks the caller through await until the clone and lease installation finish.
        return await(createMatchWorldAsync(map, matchId));
    }

    @Override
    public CompletableFuture<RuntimeMap> createMatchWorldAsync(
            MapDefinition map,
            MatchId matchId
    ) {
        return matches.create(map, matchId);
    }

    @Override
    public CompletableFuture<RuntimeMap> createMatchWorldAsync(
            ResolvedMatchSource source,
            MatchId matchId
    ) {
        return matches.create(source, matchId);
    }

    @Override
    public void cancelMatchWorldCreation(MatchId matchId) {
        matches.cancel(matchId);
    }

    @Override
    public RuntimeMap createEditorWorld(MapDefinition map, UUID editor) {
        return await(createEditorWorldAsync(map, editor));
    }

    @Override
    public CompletableFuture<RuntimeMap> createEditorWorldAsync(MapDefinition map, UUID editor) {
        return editors.createEditorWorldAsync(map, editor);
    }

    @Override
    public RuntimeMap createPreviewWorld(MapDefinition map, UUID viewer) {
        return await(createPreviewWorldAsync(map, viewer));
    }

    @Override
    public CompletableFuture<RuntimeMap> createPreviewWorldAsync(MapDefinition map, UUID viewer) {
        return previews.createPreviewWorldAsync(map, viewer);
    }

    @Override
    public RuntimeMap createNewEditorWorld(String templateId, UUID editor, double initialRadius) {
        // Uses a Generated source from the configured new-map stem and blocks until the editor
        // world exists.
        return createNewEditorWorldFrom(templateId, editor, initialRadius,
                new WorldSource.Generated(config.newMapStemId()));
    }

    @Override
    public CompletableFuture<RuntimeMap> createNewEditorWorldAsync(String templateId, UUID editor, double initialRadius) {
        return editors.createNewEditorWorldAsync(templateId, editor, initialRadius);
    }

    @Override
    public RuntimeMap createNewEditorWorldFrom(String templateId, UUID editor, double initialRadius, WorldSource source) {
        return await(createNewEditorWorldAsync(templateId, editor, initialRadius, source));
    }

    @Override
    public CompletableFuture<RuntimeMap> createNewEditorWorldAsync(String templateId, UUID editor, double initialRadius, WorldSource source) {
        return editors.createNewEditorWorldAsync(templateId, editor, initialRadius, source);
    }

    @Override
    public CompletableFuture<Void> prepareEditorWorld(RuntimeMap runtime) {
        return editors.prepareEditorWorld(runtime);
    }

    @Override
    public PositionRegion finishNewEditorWorld(RuntimeMap runtime) {
        return editors.finishNewEditorWorld(runtime);
    }

    @Override
    public CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(RuntimeMap runtime) {
        return preparations.prepareMatchWorld(runtime, ignored -> {});
    }

    @Override
    public CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(
            RuntimeMap runtime,
            java.util.function.Consumer<MatchPreparationProgress> progress
    ) {
        return preparations.prepareMatchWorld(runtime, progress);
    }

    @Override
    public boolean hasCompiledAcoustics(MapDefinition map) {
        // Checks only the artifact store for this template and revision, not any loaded runtime.
        return acousticArtifacts.exists(map.worldTemplateId(), map.artifactRevision());
    }

    @Override
    public boolean hasRuntimeTemplate(MapDefinition map) {
        // Asks the backend for a match template at the definition's artifact revision.
        return backend.hasMatchTemplate(map.worldTemplateId(), map.artifactRevision());
    }

    @Override
    public void publishCompiledAcoustics(MapDefinition definition, AcousticTopology topology) {
        // Intentionally a no-op for this host.
    }

    @Override
    public void invalidatePublishedAcoustics(String templateId, long revision) {
        // Removes residency entries for that template revision.
        artifactResidency.invalidate(templateId, revision);
    }

    @Override
    public void invalidateEditorAcoustics(String runtimeId) {
        editors.invalidateEditorAcoustics(runtimeId);
    }

    @Override
    public void invalidateEditorGeometry() {
        editors.invalidateEditorGeometry();
    }

    @Override
    public CompletableFuture<AcousticTopology> inspectEditorAcoustics(
            RuntimeMap runtime,
            MapDefinition definition,
            AcousticCompilationKey key
    ) {
        // Inspection and compilation take the same path through the editor owner.
        return compileEditorAcoustics(runtime, definition, key);
    }

    @Override
    public CompletableFuture<AcousticTopology> compileEditorAcoustics(
            RuntimeMap runtime,
            MapDefinition definition,
            AcousticCompilationKey key
    ) {
        return editors.compileEditorAcoustics(runtime, definition, key);
    }

    @Override
    public Optional<MatchPreparationProgress> editorAcousticProgress(
            AcousticCompilationKey key
    ) {
        return editors.editorAcousticProgress(key);
    }

    @Override
    public CompletableFuture<Void> preparePreviewWorld(RuntimeMap runtime) {
        return previews.preparePreviewWorld(runtime);
    }

    @Override
    public void releasePreparation(RuntimeMap runtime) {
        // When the runtime still holds a lease, require checks that the lease's purpose matches.
        // Once the lease is gone, only the coordinator's release runs.
        if (leases.contains(runtime.runtimeId())) leases.require(runtime, runtime.purpose());
        preparations.releasePreparation(runtime);
    }

    @Override
    public void activatePreparedRuntime(RuntimeMap runtime) {
        preparations.activatePreparedRuntime(runtime);
    }

    @Override
    public PreparationTimeouts preparationTimeouts() {
        return config.preparationTimeouts();
    }

    @Override
    public PreparationLimits preparationLimits() {
        return config.preparationLimits();
    }

    @Override
    public void cancelPreparation(RuntimeMap runtime) {
        if (leases.contains(runtime.runtimeId())) leases.require(runtime, runtime.purpose());
        preparations.cancelPreparation(runtime);
        // Also cancels any acoustic inspection running under the same runtime id.
        inspections.cancel(runtime.runtimeId());
    }

    @Override
    public RuntimeMap createForkEditorWorld(MapDefinition source, String newId, UUID editor) {
        return await(createForkEditorWorldAsync(source, newId, editor));
    }

    @Override
    public CompletableFuture<RuntimeMap> createForkEditorWorldAsync(MapDefinition source, String newId, UUID editor) {
        return editors.createForkEditorWorldAsync(source, newId, editor);
    }

    @Override
    public RuntimeMap createMigrationWorld(MapDefinition legacyMap, UUID administrator) {
        return await(createMigrationWorldAsync(legacyMap, administrator));
    }

    @Override
    public CompletableFuture<RuntimeMap> createMigrationWorldAsync(MapDefinition legacyMap, UUID administrator) {
        return editors.createMigrationWorldAsync(legacyMap, administrator);
    }

    @Override
    public void publishEditorWorld(RuntimeMap editorWorld, MapDefinition definition) {
        publication.publishEditorWorld(editorWorld, definition);
    }

    @Override
    public CompletableFuture<Void> publishEditorWorldAsync(
            RuntimeMap editorWorld,
            MapDefinition definition) {
        return publication.publishEditorWorldAsync(editorWorld, definition);
    }

    @Override
    public CompletableFuture<Void> publishEditorWorldAsync(
            RuntimeMap editorWorld,
            MapDefinition definition,
            net.dornerex.veiled.map.publication.PublicationProgress progress) {
        return publication.publishEditorWorldAsync(editorWorld, definition, progress);
    }

    @Override
    public CompletableFuture<Void> publishMatchTemplateAsync(
            MapDefinition definition,
            net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology topology
    ) {
        return publication.publishMatchTemplateAsync(definition, topology);
    }

    @Override
    public void discardPublishedRevision(MapDefinition definition) {
        publication.discardPublishedRevision(definition);
    }

    @Override
    public void release(RuntimeMap runtimeMap) {
        // require fails when the runtime has no lease under this purpose.
        WorldLease lease = leases.require(runtimeMap, runtimeMap.purpose());
        boolean disposable = lease.ownership() == WorldLifecycleOwnership.DISPOSABLE_RUNTIME;
        // Disposable worlds cannot be deleted while occupied. The error lists each occupant as
        // name/UUID so the caller can move them out first.
        if (disposable && !lease.level().players().isEmpty()) {
            String occupants = lease.level().players().stream()
                    .map(player -> player.getGameProfile().name() + "/" + player.getUUID())
                    .collect(java.util.stream.Collectors.joining(", "));
            throw new IllegalStateException(
                    "Runtime world " + runtimeMap.runtimeId()
                            + " still contains players [" + occupants + "]");
        }
        // cancelPreparation needs the lease, so it runs before the lease is removed at the end.
        cancelPreparation(runtimeMap);
        // Non-disposable leases such as the primary lobby pass true here, while disposable ones
        // pass false.
        preparations.retireSpatialPreparation(runtimeMap, !disposable);
        preparations.releaseSpatialAcoustics(lease.id());
        artifactResidency.releaseRuntime(lease.id());
        matches.releaseSource(lease.id());
        // Only disposable runtimes lose their level: acoustic runtime, backend world, mutation
        // tracking, and editor bookkeeping for EDIT leases.
        if (disposable) {
            AcousticRuntime.release(runtimeMap.level());
            backend.deleteWorld(lease.id());
            EditorWorldMutationTracker.runtimeReleased(runtimeMap);
            if (lease.purpose() == WorldPurpose.EDIT) editors.released(lease);
        }
        // The lease is removed last, so the lease checks made by the steps above still succeed.
        leases.remove(lease);
    }

    @Override
    public void pruneTemplateHistory(Collection<MapDefinition> liveDefinitions, int retainedUnreferencedRevisions) {
        publication.pruneTemplateHistory(liveDefinitions, retainedUnreferencedRevisions);
    }

    private CompletableFuture<RuntimeMap> acquireAsync(String id, WorldPurpose purpose, UUID owner, MapDefinition map, WorldSource source) {
        // The lease registry is a server-thread structure, and cloning must not race with lease
        // checks, so calls from other threads are rejected.
        if (!server.isSameThread()) {
            throw new IllegalStateException("World host mutation outside server thread");
        }
        // Rejects an id already leased. An id whose clone is still in flight is not leased yet, so
        // this check does not catch it.
        if (leases.contains(id)) {
            throw new IllegalStateException("World already leased: " + id);
        }
        // The clone finishes on the backend's terms, and the lease is installed on the server
        // executor.
        return backend.cloneWorldAsync(source, id).thenApplyAsync(level -> {
            var lease = new WorldLease(id, purpose, owner, map.worldTemplateId(), level);
            boolean leaseInstalled = false;
            try {
                leases.install(lease);
                leaseInstalled = true;
                // Lobby bounds must already fit the cloned level, as for the primary lobby. For
                // other purposes the bounds are clamped below without complaint.
                if (purpose == WorldPurpose.LOBBY && !map.verticalBounds().equals(map.verticalBounds().clampedTo(level.getMinY(), level.getMaxY()))) {
                    throw new IllegalArgumentException("Lobby compiled bounds exceed dimension stem");
                }
                // Rebuilds the definition with vertical bounds clamped to the cloned level's min
                // and max Y and copies every other component unchanged.
                var bounded = new MapDefinition(map.schemaVersion(), map.id(), map.displayName(),
                        map.worldTemplateId(), map.playArea(), map.verticalBounds().clampedTo(level.getMinY(), level.getMaxY()),
                        map.daySpawn(), map.playerSlots(), map.executionPositions(), map.gameDefaults(), map.revision(),
                        map.meetingArea(), map.cartography(), map.artifactRevision(), map.kind(), map.spatial(), map.panorama());
                return new RuntimeMap(bounded, id, level, purpose);
            } catch (RuntimeException failure) {
                // On failure the lease is removed, if it was installed, and the clone is rolled
                // back. Cleanup errors are attached as suppressed exceptions, so the original
                // failure is the one rethrown.
                if (leaseInstalled) {
                    try {
                        leases.remove(lease);
                    } catch (RuntimeException cleanup) {
                        failure.addSuppressed(cleanup);
                    }
                }
                try {
                    backend.rollbackClone(id);
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        }, server);
    }

    private RuntimeMap await(CompletableFuture<RuntimeMap> ready) {
        // managedBlock keeps running server tasks while it waits. This matters because
        // acquireAsync finishes on the server executor, and a plain join on the server thread
        // would never let that step run.
        server.managedBlock(ready::isDone);
        // join rethrows a failed creation wrapped in a CompletionException.
        return ready.join();
    }

    private static String safeId(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

}
