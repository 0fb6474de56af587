/*
 * Owns every runtime world the mod creates: it clones a world through the dimension backend,
 * records a lease, and later prepares, publishes or deletes it. Creation methods reserve a
 * template per editor in templateEditors and then funnel into acquireAsync. Preparation methods
 * keep their handles in maps keyed by runtime id. Match preparation chains chunk loading, acoustic
 * and navigation artifact loading, a position plan, entrance chunk loading, room border removal
 * and portal validation. All bookkeeping lives in plain HashMaps, so mutations and future
 * continuations run on the server thread (every async step passes `server` as executor), while
 * tick() drives border cleanup, progress reporting and cleanup retries.
 */
package net.dornerex.veiled.world;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.acoustic.AcousticArtifactStore;
import net.dornerex.veiled.acoustic.AcousticCompilationCoordinator;
import net.dornerex.veiled.acoustic.AcousticCompilationKey;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.acoustic.GeometrySnapshotStore;
import net.dornerex.veiled.acoustic.PublishedAcousticKey;
import net.dornerex.veiled.map.EditorWorldMutationTracker;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.map.RuntimeMap;
import net.dornerex.veiled.navigation.NavigationArtifactStore;
import net.dornerex.veiled.navigation.NavigationTransferData;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class MinecraftWorldHost implements WorldHost {
	/**
	 * Result of the artifact read stage in prepareMatchWorld. navigation is null when the topology
	 * does not need a graph and none is stored or cached, and matchTemplate is the backend's
	 * answer at read time.
	 */
	private record LoadedArtifacts(AcousticTopology topology,
									   NavigationTransferData navigation,
									   boolean matchTemplate) {}
    /**
     * Runs disk reads off the server thread; submitArtifact hands work here and shutdown drains it
     * before tearing runtimes down.
     */
    private final WorldIoExecutor artifactIo = new WorldIoExecutor("Veiled-Artifact-IO", 64);
	private final MinecraftServer server;
	private final DynamicDimensionBackend backend;
	private final VeiledWorldConfig config;
	private final WorldPreparationService preparation;
	private final AcousticCompilationCoordinator acoustics;
	private final ExecutorService acousticWorkers;
	private final AcousticArtifactStore acousticArtifacts;
	/**
	 * Built with accessOrder set to true, so iteration starts at the least recently read or
	 * written entry; the trimming loops rely on that to evict the oldest of more than four
	 * topologies.
	 */
	private final Map<PublishedAcousticKey, AcousticTopology> publishedAcoustics =
		new LinkedHashMap<>(16, 0.75F, true);
	/**
	 * Same access-ordered cache as publishedAcoustics, with the same key, and trimmed to four
	 * entries after each insertion in prepareMatchWorld.
	 */
	private final Map<PublishedAcousticKey, NavigationTransferData> publishedNavigation =
		new LinkedHashMap<>(16, 0.75F, true);
	/**
	 * Loads in flight per published key, so concurrent match preparations of one revision share a
	 * single disk read instead of starting another.
	 */
	private final Map<PublishedAcousticKey, CompletableFuture<LoadedArtifacts>> artifactLoads =
		new HashMap<>();
	/**
	 * Room border removal jobs keyed by runtime id; tick() steps each one within the per-tick
	 * budget and drops it once its future is done.
	 */
	private final Map<String, RoomBorderCleanupJob> borderCleanups = new HashMap<>();
	/**
	 * Temporary match template runtimes whose release failed; tick() retries them every 20 ticks
	 * until release succeeds.
	 */
	private final Map<String, RuntimeMap> templateCleanup = new HashMap<>();
	/**
	 * Progress callbacks of running match preparations keyed by runtime id; entries are removed
	 * when the preparation future completes or is cancelled.
	 */
	private final Map<String, java.util.function.Consumer<MatchPreparationProgress>> progressListeners =
		new HashMap<>();
	/**
	 * Editor acoustic compilations in flight, so a second request for the same key gets the
	 * existing future.
	 */
	private final Map<AcousticCompilationKey, CompletableFuture<AcousticTopology>> inspections =
		new HashMap<>();
	/**
	 * Chunk loading handles of those compilations; editorAcousticProgress reads them and
	 * cancelPreparation cancels the ones of one runtime.
	 */
	private final Map<AcousticCompilationKey, ChunkPreparationHandle> inspectionLoads =
			new HashMap<>();
	/**
	 * One lease per runtime id; requireLease checks purpose and level against it, and release
	 * removes it after the world is deleted.
	 */
	private final Map<String, WorldLease> leases = new HashMap<>();
	/**
	 * Generic editor and preview chunk preparation, at most one per runtime id, enforced by
	 * registerPreparation.
	 */
	private final Map<String, ChunkPreparationHandle> preparations = new HashMap<>();
	/**
	 * Match chunk preparations until activatePreparedRuntime moves them to runtimePrefetch; their
	 * absence tells requireMatchPreparation that preparation was released.
	 */
	private final Map<String, MatchChunkPreparation> matchPreparations = new HashMap<>();
	/**
	 * Match chunk preparations handed to a live runtime that keep loading in the background until
	 * allReady completes.
	 */
	private final Map<String, MatchChunkPreparation> runtimePrefetch = new HashMap<>();
	private final java.util.concurrent.ThreadPoolExecutor acousticRuntimeWorkers =
			VeiledWorkerScheduler.boundedPool(
					VeiledWorkerScheduler.WorkerDomain.ACOUSTIC_RUNTIME, 2, 32);
	/**
	 * Template id to the UUID holding its edit reservation; removals use the two-argument remove
	 * so they only drop the holder's own entry.
	 */
	private final Map<String, UUID> templateEditors = new java.util.HashMap<>();
	/**
	 * Runtime id of each match world still being cloned, so the clone can be cancelled by match id
	 * or at shutdown.
	 */
	private final Map<net.dornerex.veiled.game.MatchId, String> matchCreations =
		new java.util.HashMap<>();

	/**
	 * Uses the default artifact store under the game directory at veiled-worlds/acoustics.
	 */
	public MinecraftWorldHost(MinecraftServer server, DynamicDimensionBackend backend,
							  VeiledWorldConfig config) {
		this(server, backend, config, new AcousticArtifactStore(
			net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
				.resolve("veiled-worlds/acoustics")));
	}

	/**
	 * Builds a preparation service bounded by the configured number of outstanding chunks.
	 */
	public MinecraftWorldHost(MinecraftServer server, DynamicDimensionBackend backend,
							  VeiledWorldConfig config, AcousticArtifactStore artifacts) {
		this(server, backend, config, new WorldPreparationService(
			config.preparationLimits().outstandingChunks()), artifacts);
	}

	/**
	 * Same default artifact location as the first constructor, with a caller-supplied preparation
	 * service.
	 */
	public MinecraftWorldHost(MinecraftServer server, DynamicDimensionBackend backend,
							  VeiledWorldConfig config, WorldPreparationService preparation) {
		this(server, backend, config, preparation, new AcousticArtifactStore(
			net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
				.resolve("veiled-worlds/acoustics")));
	}

        public MinecraftWorldHost(MinecraftServer server, DynamicDimensionBackend backend,
                                  VeiledWorldConfig config, WorldPreparationService preparation,
                                  AcousticArtifactStore artifacts) {
                this.server = server;
                this.backend = backend;
                this.config = config;
                this.preparation = preparation;
	        // Geometry compilation gets its own bounded pool sized by the preparation limits;
	        // shutdown stops it with shutdownNow.
	        this.acousticWorkers = VeiledWorkerScheduler.boundedPool(
				VeiledWorkerScheduler.WorkerDomain.GEOMETRY_COMPILATION,
			config.preparationLimits().geometryWorkers(),
			config.preparationLimits().geometryQueueCapacity());
	        this.acousticArtifacts = artifacts;
                // The coordinator compiles acoustics on acousticWorkers under the configured
                // budget and navigation publication mode; tick() drives it.
                this.acoustics = new AcousticCompilationCoordinator(config.acousticBudget(),
					acousticWorkers, config.navigationPublicationMode());
        }

	@Override public void tick() {
		// Retrying only once every 20 server ticks keeps a repeatedly failing release from running
		// and logging every tick.
		if (server.getTickCount() % 20 == 0) {
			// The copy lets entries be removed from templateCleanup while looping; a failed
			// release leaves the entry in place for the next retry.
			for (RuntimeMap runtime : List.copyOf(templateCleanup.values())) {
				try {
					release(runtime);
					templateCleanup.remove(runtime.runtimeId());
				} catch (RuntimeException failure) {
					Veiled.LOGGER.warn("Match template runtime cleanup will retry", failure);
				}
			}
		}
			// Runs every tick, unlike the template cleanup retry above.
			acoustics.tick(config.acousticScanMode());
		// Iterates a snapshot because finished jobs are removed during the loop.
		for (var entry : List.copyOf(borderCleanups.entrySet())) {
			// Each job advances by at most the configured number of blocks and nanoseconds per
			// tick, spreading large border removals over many ticks.
			entry.getValue().step(config.preparationLimits().borderBlocksPerTick(),
				config.preparationLimits().borderNanosPerTick());
			var listener = progressListeners.get(entry.getKey());
			if (listener != null) {
				listener.accept(new MatchPreparationProgress(
					MatchPreparationStage.REMOVING_ROOM_BORDERS, entry.getValue().processed(),
					entry.getValue().total(), "removed=" + entry.getValue().removed()));
			}
			// Two-argument remove drops only this job, so a newer job put under the same runtime
			// id while this one finished is kept.
			if (entry.getValue().future().isDone()) borderCleanups.remove(entry.getKey(), entry.getValue());
		}
		// Reports chunk loading only while it is still running: the initial stage for match
		// preparations and plain preparations until their future is done.
		for (var entry : List.copyOf(progressListeners.entrySet())) {
			MatchChunkPreparation matchChunks = matchPreparations.get(entry.getKey());
			if (matchChunks != null && !matchChunks.readiness().initialReady().isDone()) {
				entry.getValue().accept(new MatchPreparationProgress(
					MatchPreparationStage.LOADING_CHUNKS, matchChunks.completedChunks(),
					matchChunks.requiredChunks(), "initial"));
			}
			ChunkPreparationHandle chunks = preparations.get(entry.getKey());
			if (chunks != null && !chunks.future().isDone()) {
				entry.getValue().accept(new MatchPreparationProgress(
					MatchPreparationStage.LOADING_CHUNKS, chunks.completedChunks(),
					chunks.requiredChunks(), ""));
			}
		}
	}

	/**
	 * Order matters: pending artifact I/O is drained first, then clones in flight are cancelled,
	 * acoustic runtimes released, chunk work cancelled, caches cleared, and only then the backend
	 * and worker pools shut down.
	 */
	@Override public void shutdown() {
		// Let pending artifact I/O finish before tearing down runtimes.
		CompletableFuture<Void> drained = artifactIo.drain();
		// managedBlock keeps the server thread processing queued tasks while it waits for the
		// drain.
		server.managedBlock(drained::isDone);
		// The handle swallows a drain failure so join cannot throw and shutdown always continues.
		drained.handle((ignored, failure) -> null).join();
		// Match worlds still being cloned are cancelled by runtime id before the backend shuts
		// down.
		for (String runtimeId : List.copyOf(matchCreations.values())) {
	            backend.cancelClone(runtimeId);
	        }
		// Each leased level's acoustic runtime is released and its coordinator state invalidated.
		for (WorldLease lease : List.copyOf(leases.values())) {
	            acoustics.invalidateRuntime(lease.id());
			net.dornerex.veiled.acoustic.AcousticRuntime.release(lease.level());
		}
		for (ChunkPreparationHandle handle : List.copyOf(preparations.values())) handle.cancel();
		for (MatchChunkPreparation handle : List.copyOf(matchPreparations.values())) handle.cancel();
		for (MatchChunkPreparation handle : List.copyOf(runtimePrefetch.values())) handle.cancel();
		matchPreparations.clear();
		runtimePrefetch.clear();
			for (ChunkPreparationHandle handle : List.copyOf(inspectionLoads.values())) handle.cancel();
		preparations.clear();
		progressListeners.clear();
		publishedAcoustics.clear();
		publishedNavigation.clear();
		artifactLoads.clear();
		for (RoomBorderCleanupJob cleanup : borderCleanups.values()) cleanup.cancel();
		borderCleanups.clear();
		backend.shutdown();
		acousticWorkers.shutdownNow();
		acousticRuntimeWorkers.shutdownNow();
	}

	/**
	 * Runs the operation on the artifact I/O executor, timed under the given performance stage.
	 */
	@Override public <T> CompletableFuture<T> submitArtifact(
		net.dornerex.veiled.debug.performance.PerformanceStage stage,
		java.util.concurrent.Callable<T> operation
	) {
		return artifactIo.supplyTimed(stage, operation);
	}

    /**
     * Resolves the configured lobby dimension each call and fails if the server has not loaded it.
     */
    @Override public WorldLocation lobby() {
		ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
			Identifier.parse(config.lobbyLevelId()));
		ServerLevel level = server.getLevel(key);
		if (level == null) throw new IllegalStateException("Permanent lobby level is not loaded: "
			+ config.lobbyLevelId());
		return new WorldLocation(level, config.lobbySpawn());
    }

	/**
	 * Counts leases by purpose; the preparation count sums all three preparation maps and the
	 * cache count adds the coordinator cache to the published topology cache.
	 */
	@Override public WorldHostDiagnostics diagnostics() {
		int match = 0, edit = 0, preview = 0;
		for (WorldLease lease : leases.values()) switch (lease.purpose()) {
			case MATCH -> match++;
			case EDIT -> edit++;
			case PREVIEW -> preview++;
			default -> {
			}
		}
		return new WorldHostDiagnostics(leases.size(), match, edit, preview,
				preparations.size() + matchPreparations.size() + runtimePrefetch.size(),
				backend.diagnostics(),
				acoustics.jobCount(), acoustics.cacheCount() + publishedAcoustics.size());
	}

	@Override public WorldState templateState(MapDefinition map) {
		return backend.templateState(map.worldTemplateId(), map.revision());
	}

	/**
	 * Only EDIT is passed on as true; MATCH and PREVIEW query the same template state.
	 */
	@Override public WorldState templateState(MapDefinition map, WorldPurpose purpose) {
		return backend.templateState(map.worldTemplateId(), map.revision(), purpose == WorldPurpose.EDIT);
	}

	@Override public RuntimeMap createMatchWorld(MapDefinition map,
												 net.dornerex.veiled.game.MatchId matchId) {
		return await(createMatchWorldAsync(map, matchId));
	}

	@Override public CompletableFuture<RuntimeMap> createMatchWorldAsync(MapDefinition map,
	                                                                    net.dornerex.veiled.game.MatchId matchId) {
		// The id depends only on match and map, for example match_<uuid without dashes>_<safeId of
		// map id>, so the same match and map always map to one runtime id.
		String runtimeId = "match_" + matchId.value().toString().replace("-", "") + "_" + safeId(map.id());
		// Recorded before cloning so cancelMatchWorldCreation and shutdown can cancel the clone
		// while it runs.
		matchCreations.put(matchId, runtimeId);
		try {
			// Match worlds clone from the published template and tell the backend whether a
			// prebuilt match template exists for that revision.
			return acquireAsync(runtimeId, WorldPurpose.MATCH, null, map,
				new WorldSource.Template(map.worldTemplateId(), map.revision(), false,
					backend.hasMatchTemplate(map.worldTemplateId(), map.revision())))
				.whenComplete((ignored, failure) -> matchCreations.remove(matchId));
		} catch (RuntimeException failure) {
			matchCreations.remove(matchId);
			throw failure;
		}
	}

	@Override public void cancelMatchWorldCreation(net.dornerex.veiled.game.MatchId matchId) {
		String runtimeId = matchCreations.get(matchId);
		if (runtimeId != null) backend.cancelClone(runtimeId);
	}

	@Override public RuntimeMap createEditorWorld(MapDefinition map, UUID editor) {
		return await(createEditorWorldAsync(map, editor));
	}

		@Override public CompletableFuture<RuntimeMap> createEditorWorldAsync(
				MapDefinition map, UUID editor) {
		// Reserves the template for this editor; the same editor may call again, another editor is
		// rejected.
		UUID previous = templateEditors.putIfAbsent(map.worldTemplateId(), editor);
		if (previous != null && !previous.equals(editor))
			throw new IllegalStateException("Template is already being edited");
		// The random suffix keeps repeated editor sessions of one map from colliding on runtime
		// id.
		String runtimeId = "editor_" + editor.toString().replace("-", "") + "_"
			+ safeId(map.id()) + "_"
				+ UUID.randomUUID().toString().replace("-", "");
		try {
				// Even with a reservation, a second EDIT lease on the same template is refused.
				if (leases.values().stream().anyMatch(lease -> lease.purpose() == WorldPurpose.EDIT
					&& map.worldTemplateId().equals(lease.templateId())))
					throw new IllegalStateException("Template already has an editor world");
				return acquireAsync(runtimeId, WorldPurpose.EDIT, editor, map,
					new WorldSource.Template(map.worldTemplateId(), map.revision(), true));
		} catch (RuntimeException failure) {
				// Two-argument remove frees the reservation only if this editor holds it.
				templateEditors.remove(map.worldTemplateId(), editor);
				throw failure;
		}
	}

	@Override public RuntimeMap createPreviewWorld(MapDefinition map, UUID viewer) {
		return await(createPreviewWorldAsync(map, viewer));
	}

		@Override public CompletableFuture<RuntimeMap> createPreviewWorldAsync(
			MapDefinition map, UUID viewer) {
		// Preview worlds take no reservation, so several viewers can preview one template at once.
		String runtimeId = "preview_" + viewer.toString().replace("-", "") + "_"
			+ safeId(map.id()) + "_" + UUID.randomUUID().toString().replace("-", "");
		return acquireAsync(runtimeId, WorldPurpose.PREVIEW, viewer, map,
			new WorldSource.Template(map.worldTemplateId(), map.revision()));
	}

	@Override public RuntimeMap createNewEditorWorld(
			String templateId, UUID editor, double initialRadius) {
		return createNewEditorWorldFrom(templateId, editor, initialRadius,
			new WorldSource.Generated(config.newMapStemId()));
	}

	@Override public CompletableFuture<RuntimeMap> createNewEditorWorldAsync(
			String templateId, UUID editor, double initialRadius) {
		return createNewEditorWorldAsync(templateId, editor, initialRadius,
			new WorldSource.Generated(config.newMapStemId()));
	}

	@Override public RuntimeMap createNewEditorWorldFrom(
			String templateId, UUID editor, double initialRadius, WorldSource source) {
		return await(createNewEditorWorldAsync(templateId, editor, initialRadius, source));
	}

	@Override public CompletableFuture<RuntimeMap> createNewEditorWorldAsync(
			String templateId, UUID editor, double initialRadius, WorldSource source) {
		// The reservation and the existing-lease check run before the id is built; either failure
		// leaves no reservation of this editor behind.
		UUID previous = templateEditors.putIfAbsent(templateId, editor);
		if (previous != null && !editor.equals(previous))
			throw new IllegalStateException("Template is already being edited");
		if (leases.values().stream().anyMatch(lease -> lease.purpose() == WorldPurpose.EDIT
				&& templateId.equals(lease.templateId()))) {
			templateEditors.remove(templateId, editor);
			throw new IllegalStateException("Template already has an editor world");
		}
		String runtimeId = "newmap_" + editor.toString().replace("-", "") + "_"
				+ safeId(templateId) + "_" + UUID.randomUUID().toString().replace("-", "");
		try {
			PositionRegion editorSpawn = config.lobbySpawn();
			// The draft uses schema 5 and the template id as id, display name and template id, a
			// circular play area centred on the lobby spawn's x and z with the given radius, the
			// lobby spawn as day spawn, no slots or positions, standard game settings and revision
			// 0.
			MapDefinition draft = new MapDefinition(
					5,
					templateId, templateId, templateId,
					new net.dornerex.veiled.map.CircularPlayArea(
							editorSpawn.x(), editorSpawn.z(), initialRadius),
					editorSpawn, List.of(), List.of(),
					net.dornerex.veiled.config.GameConfigs.standard(), 0L);
			return acquireAsync(runtimeId, WorldPurpose.EDIT, editor, draft, source);
		} catch (RuntimeException failure) {
			templateEditors.remove(templateId, editor);
			throw failure;
		}
	}

	/**
	 * Runs asynchronously and registers the handle, so only one preparation per runtime can be
	 * pending.
	 */
	@Override public CompletableFuture<Void> prepareEditorWorld(RuntimeMap runtime) {
		requireLease(runtime, WorldPurpose.EDIT);
		return registerPreparation(runtime, WorldPurpose.EDIT,
				preparation.prepareNewEditorAsync(runtime.level(), runtime.definition().daySpawn()));
	}

	/**
	 * Synchronous counterpart that prepares the new editor area and returns the spawn region it
	 * yields.
	 */
	@Override public PositionRegion finishNewEditorWorld(
			RuntimeMap runtime) {
		requireLease(runtime, WorldPurpose.EDIT);
		return preparation.prepareNewEditor(runtime.level(), runtime.definition().daySpawn());
	}

	@Override public CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(RuntimeMap runtime) {
			return prepareMatchWorld(runtime, progress -> { });
	}

	@Override public CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(RuntimeMap runtime,
			java.util.function.Consumer<MatchPreparationProgress> progress) {
		requireLease(runtime, WorldPurpose.MATCH);
		// The first stage is reported before the listener is stored; after that, tick() sends
		// chunk counts until the initial chunks are ready.
		progress.accept(MatchPreparationProgress.stage(MatchPreparationStage.LOADING_CHUNKS));
		progressListeners.put(runtime.runtimeId(), progress);
		MatchChunkPreparation chunks = preparation.prepareMatchStaged(runtime.level(), runtime.definition());
		// A second preparation for the same runtime is refused and its freshly started chunk work
		// cancelled, leaving the first one running.
		if (matchPreparations.putIfAbsent(runtime.runtimeId(), chunks) != null) {
			chunks.cancel();
			throw new IllegalStateException("Runtime already has match preparation");
		}
		// Runs on the server thread once the initial chunks are loaded; every later stage rechecks
		// that the preparation was not released in the meantime.
		return chunks.readiness().initialReady().thenComposeAsync(ignored -> {
			requireMatchPreparation(runtime);
			progress.accept(MatchPreparationProgress.stage(MatchPreparationStage.LOADING_ACOUSTICS));
			PublishedAcousticKey key = new PublishedAcousticKey(
					runtime.definition().worldTemplateId(), runtime.definition().revision());
			AcousticTopology cached = publishedAcoustics.get(key);
			// A cached topology counts as a hit only when it does not need navigation or the
			// navigation for the same key is cached too.
			if (cached != null && (!cached.requiresNavigation() || publishedNavigation.containsKey(key))) {
				net.dornerex.veiled.debug.performance.PerformanceRegistry.shared.add(
					net.dornerex.veiled.debug.performance.PerformanceCounter.ACOUSTIC_ARTIFACT_CACHE_HITS, 1L);
				NavigationTransferData transfer = publishedNavigation.get(key);
				// Even on a cache hit the match template check goes through the artifact executor,
				// because it asks the backend about stored templates.
				return submitArtifact(net.dornerex.veiled.debug.performance.PerformanceStage.ACOUSTIC_ARTIFACT_READ, () -> {
					boolean matchTemplate = backend.hasMatchTemplate(key.templateId(), key.revision());
					if (cached.requiresMatchTemplate() && !matchTemplate) {
						throw new IllegalStateException("Published revision is missing its required match template");
					}
					return new LoadedArtifacts(cached, transfer, matchTemplate);
				});
			}
			// Another preparation of the same revision is already reading from disk, so its future
			// is reused.
			CompletableFuture<LoadedArtifacts> pending = artifactLoads.get(key);
			if (pending != null) return pending;
			CompletableFuture<LoadedArtifacts> loading = submitArtifact(
					net.dornerex.veiled.debug.performance.PerformanceStage.ACOUSTIC_ARTIFACT_READ, () -> {
					AcousticTopology topology = acousticArtifacts.load(key.templateId(), key.revision());
					NavigationArtifactStore navigation = acousticArtifacts.navigationArtifacts();
					boolean matchTemplate = backend.hasMatchTemplate(key.templateId(), key.revision());
					if (topology.requiresMatchTemplate() && !matchTemplate) {
						throw new IllegalStateException("Published revision is missing its required match template");
					}
					// Navigation is loaded when the topology requires it or when an artifact
					// exists anyway; otherwise the topology is used without a graph.
					if (!topology.requiresNavigation()
							&& !navigation.exists(key.templateId(), key.revision())) {
						return new LoadedArtifacts(topology, null, matchTemplate);
					}
					net.dornerex.veiled.navigation.LoadedNavigationArtifact artifact =
							navigation.loadArtifact(key.templateId(), key.revision());
					// The loaded graph is attached to the topology, and the same artifact is kept
					// as transfer data for the session.
					return new LoadedArtifacts(topology.withNavigation(artifact.graph()),
							new NavigationTransferData(artifact), matchTemplate);
				});
				artifactLoads.put(key, loading);
				// The in-flight entry is removed on the server thread, and only if it is still
				// this load.
				loading.whenCompleteAsync((topology, failure) ->
					artifactLoads.remove(key, loading), server);
				return loading;
		}, server).thenComposeAsync(loaded -> {
			AcousticTopology topology = loaded.topology();
			requireMatchPreparation(runtime);
			// Checked again here because a cache hit reuses whatever the earlier read saw.
			if (topology.requiresMatchTemplate() && !loaded.matchTemplate()) {
				throw new IllegalStateException("Published revision is missing its match template");
			}
			// Publishing marks this revision as most recently used in the topology cache.
			publishCompiledAcoustics(runtime.definition(), topology);
			PublishedAcousticKey artifactKey = new PublishedAcousticKey(
					runtime.definition().worldTemplateId(), runtime.definition().revision());
			if (loaded.navigation() != null) {
				publishedNavigation.put(artifactKey, loaded.navigation());
				// Evicts least recently accessed navigation entries until four remain.
				while (publishedNavigation.size() > 4) {
					publishedNavigation.remove(publishedNavigation.keySet().iterator().next());
				}
			}
			progress.accept(MatchPreparationProgress.stage(MatchPreparationStage.VALIDATING_ACOUSTICS));
			final net.dornerex.veiled.position.RuntimePositionPlan positions;
			try (net.dornerex.veiled.debug.performance.PerformanceTimer.Scope scope =
					net.dornerex.veiled.debug.performance.PerformanceTimer.start(
						net.dornerex.veiled.debug.performance.PerformanceStage.POSITION_PLAN_BUILD)) {
				// Builds the runtime position plan from the definition and topology, timed as its
				// own performance stage.
				positions = new net.dornerex.veiled.position.RuntimePositionPlanBuilder()
						.build(runtime.definition(), topology);
			}
		// Rooms that belong to houses in the position plan; portals that touch them are entrances
		// whose chunks must be loaded.
		java.util.Set<net.dornerex.veiled.acoustic.AcousticRoomId> ownedRooms =
			new java.util.HashSet<>(positions.houseRooms().values());
			net.dornerex.veiled.acoustic.access.PortalRoomIndex portalRooms =
					new net.dornerex.veiled.acoustic.access.PortalRoomIndex(topology);
			Set<Long> requiredEntrances = new HashSet<>();
			for (net.dornerex.veiled.acoustic.PortalDescriptor portal : topology.portals()) {
				if (portalRooms.rooms(portal.position()).stream().anyMatch(ownedRooms::contains)) {
					// Block coordinates shift right by four to chunk coordinates; the arithmetic
					// shift floors, so x = -17 gives chunk -2 and x = 31 gives chunk 1.
					requiredEntrances.add(net.minecraft.world.level.ChunkPos.pack(
							portal.position().getX() >> 4, portal.position().getZ() >> 4));
				}
			}
			ChunkPreparationHandle entrancesHandle =
					preparation.prepareRequiredChunks(runtime.level(), requiredEntrances);
			// Ties the entrance chunk loading to the match preparation so it is covered when that
			// preparation is cancelled or transferred.
			chunks.require(entrancesHandle);
			progress.accept(MatchPreparationProgress.stage(MatchPreparationStage.REMOVING_ROOM_BORDERS));
			RoomBorderCleanupJob cleanup = new RoomBorderCleanupJob(runtime.level(),
				loaded.matchTemplate() ? List.of() : topology.roomBorderPositions());
			// Registered so tick() steps the job and reports REMOVING_ROOM_BORDERS progress.
			borderCleanups.put(runtime.runtimeId(), cleanup);
			CompletableFuture<Void> entrancesReady = entrancesHandle.future().thenApply(ignored -> null);
			// Portal validation waits for both the border removal and the entrance chunks, since
			// it reads block geometry in the level.
			return CompletableFuture.allOf(cleanup.future(), entrancesReady).thenApplyAsync(ignored -> {
				requireMatchPreparation(runtime);
				progress.accept(MatchPreparationProgress.stage(MatchPreparationStage.VALIDATING_PORTALS));
				new net.dornerex.veiled.acoustic.access.MatchPortalGeometryValidator()
						.validate(runtime.level(), topology, java.util.Set.copyOf(ownedRooms));
				requireMatchPreparation(runtime);
				progress.accept(MatchPreparationProgress.stage(MatchPreparationStage.PREPARING_SESSION));
				// Navigation transfer data is passed only when graph sharing is enabled;
				// phaseReady lets the caller wait for the remaining chunk phase.
				return new PreparedMatchRuntime(runtime,
						new net.dornerex.veiled.acoustic.AcousticRuntime(runtime.level(), topology,
							config.acousticSearchMode(), acousticRuntimeWorkers), positions,
							config.navigationGraphSharing() ? loaded.navigation() : null,
							chunks.readiness().phaseReady());
			}, server);
		}, server).whenCompleteAsync((ignored, failure) ->
				progressListeners.remove(runtime.runtimeId()), server);
	}

	/**
	 * Fails with a CancellationException once releasePreparation removed the handle, and rethrows
	 * a failed chunk phase so later stages stop early.
	 */
	private void requireMatchPreparation(RuntimeMap runtime) {
		requireLease(runtime, WorldPurpose.MATCH);
		MatchChunkPreparation handle = matchPreparations.get(runtime.runtimeId());
		if (handle == null) throw new CancellationException("Match preparation was released");
		if (handle.readiness().phaseReady().isCompletedExceptionally()) {
			// Rethrow the chunk preparation failure.
			handle.readiness().phaseReady().join();
		}
	}

	@Override public boolean hasCompiledAcoustics(MapDefinition map) {
		return acousticArtifacts.exists(map.worldTemplateId(), map.revision());
	}

	@Override public void publishCompiledAcoustics(MapDefinition definition,
												   net.dornerex.veiled.acoustic.AcousticTopology topology) {
		publishedAcoustics.put(new PublishedAcousticKey(
			definition.worldTemplateId(), definition.revision()), topology);
		// Evicts least recently accessed topologies until four remain; with five entries, the one
		// read or written longest ago goes.
		while (publishedAcoustics.size() > 4) {
			publishedAcoustics.remove(publishedAcoustics.keySet().iterator().next());
		}
	}

	/**
	 * Drops both caches for one revision, forcing the next match preparation of it to read from
	 * disk.
	 */
	@Override public void invalidatePublishedAcoustics(String templateId, long revision) {
		publishedAcoustics.remove(new PublishedAcousticKey(templateId, revision));
		publishedNavigation.remove(new PublishedAcousticKey(templateId, revision));
	}

	/**
	 * Clears the coordinator's state for the runtime and, if it is a leased world with tracked
	 * geometry, marks all its snapshots dirty.
	 */
	@Override public void invalidateEditorAcoustics(String runtimeId) {
		acoustics.invalidateRuntime(runtimeId);
		WorldLease lease = leases.get(runtimeId);
		GeometrySnapshotStore geometry = lease == null ? null :
				EditorWorldMutationTracker.geometry(lease.level());
		if (geometry != null) geometry.dirty.invalidateAll();
	}

	/**
	 * Iterates a snapshot of leases and invalidates every EDIT runtime.
	 */
	@Override public void invalidateEditorGeometry() {
		for (WorldLease lease : List.copyOf(leases.values())) {
			if (lease.purpose() == WorldPurpose.EDIT) invalidateEditorAcoustics(lease.id());
		}
	}

	@Override public CompletableFuture<AcousticTopology> inspectEditorAcoustics(
			RuntimeMap runtime, MapDefinition definition, AcousticCompilationKey key) {
		return compileEditorAcoustics(runtime, definition, key);
	}

	/**
	 * Result order: compiled cache, then an in-flight compilation for the same key, else a new
	 * chunk load followed by a compile job.
	 */
	@Override public CompletableFuture<AcousticTopology> compileEditorAcoustics(
			RuntimeMap runtime, MapDefinition definition, AcousticCompilationKey key) {
		requireLease(runtime, WorldPurpose.EDIT);
		Optional<AcousticTopology> cached = acoustics.cached(key);
		GeometrySnapshotStore geometryStore =
				EditorWorldMutationTracker.geometry(runtime.level());
		// The section limit is applied on every call, including cache hits.
		if (geometryStore != null) {
			geometryStore.snapshots.maximumSections(config.geometryCacheSections());
		}
		if (cached.isPresent()) return CompletableFuture.completedFuture(cached.get());
		CompletableFuture<AcousticTopology> existing = inspections.get(key);
		if (existing != null) return existing;
		long loadingStarted = System.nanoTime();
		// The level is protected before chunk loading starts; unprotect runs when the result
		// completes, or at once if starting the load throws.
		EditorWorldMutationTracker.protect(runtime.level());
		ChunkPreparationHandle loading;
		try {
			loading = preparation.prepareAcousticAreaAsync(runtime.level(), definition);
		} catch (RuntimeException failure) {
			EditorWorldMutationTracker.unprotect(runtime.level());
			throw failure;
		}
		inspectionLoads.put(key, loading);
		// The future's value is a chunk lease that is released after compilation completes or if
		// submission fails, so loaded chunks stay held only while compiling.
		CompletableFuture<AcousticTopology> result = loading.future().thenComposeAsync(lease -> {
			try {
				Veiled.LOGGER.info("Map {} chunk loading completed in {} ms",
						definition.id(), (System.nanoTime() - loadingStarted) / 1_000_000.0D);
				requireLease(runtime, WorldPurpose.EDIT);
				return acoustics.submit(key, runtime.level(), definition)
						.whenComplete((ignored, failure) -> lease.release());
			} catch (RuntimeException failure) {
				lease.release();
				return CompletableFuture.failedFuture(failure);
			}
		}, server);
		inspections.put(key, result);
		// Bookkeeping uses the two-argument remove so a newer entry under the same key survives.
		result.whenComplete((ignored, failure) -> {
			EditorWorldMutationTracker.unprotect(runtime.level());
			inspections.remove(key, result);
			inspectionLoads.remove(key, loading);
		});
		return result;
	}

	@Override public Optional<MatchPreparationProgress> editorAcousticProgress(
			AcousticCompilationKey key) {
		// While chunks load, progress is chunk counts; afterwards it comes from the compilation
		// job.
		ChunkPreparationHandle chunks = inspectionLoads.get(key);
		if (chunks != null && !chunks.future().isDone()) {
			return Optional.of(new MatchPreparationProgress(
					MatchPreparationStage.LOADING_CHUNKS, chunks.completedChunks(),
					chunks.requiredChunks(), ""));
		}
		// Section counts are used when the job has sections, otherwise cell counts; with 0
		// sections, 300 of 1200 scanned cells gives progress 300 of 1200 labelled cells.
		return acoustics.progress(key).map(value -> new MatchPreparationProgress(
				value.phase() == net.dornerex.veiled.acoustic.AcousticCompilationJob
							.Phase.BUILDING_ROOMS
					? MatchPreparationStage.BUILDING_ROOMS
						: MatchPreparationStage.SCANNING_ACOUSTICS,
				value.totalSections() > 0 ? value.processedSections() : value.scannedCells(),
				value.totalSections() > 0 ? value.totalSections() : value.totalCells(),
				value.totalSections() > 0
						? "copied=" + value.copiedSections()
                                + ", reused=" + value.reusedSections()
					: "cells"));
	}

	@Override public CompletableFuture<Void> preparePreviewWorld(RuntimeMap runtime) {
		requireLease(runtime, WorldPurpose.PREVIEW);
		return registerPreparation(runtime, WorldPurpose.PREVIEW,
			preparation.preparePreviewAsync(runtime.level(), runtime.definition()));
	}

	private CompletableFuture<Void> registerPreparation(RuntimeMap runtime,
			WorldPurpose expected, ChunkPreparationHandle handle) {
		// One preparation per runtime id; a duplicate handle is cancelled at once and the call
		// fails.
		if (preparations.putIfAbsent(runtime.runtimeId(), handle) != null) {
			handle.cancel();
			throw new IllegalStateException("Runtime already has preparation work: " + runtime.runtimeId());
		}
		// The lease is rechecked on completion, so a world released while loading fails the
		// future.
		return handle.future().thenAcceptAsync(prepared -> requireLease(runtime, expected), server);
	}

	/**
	 * Cancels and removes match, prefetch and plain preparation for the runtime; missing entries
	 * are ignored.
	 */
	@Override public void releasePreparation(RuntimeMap runtime) {
		MatchChunkPreparation pending = matchPreparations.remove(runtime.runtimeId());
		if (pending != null) pending.cancel();
		MatchChunkPreparation prefetch = runtimePrefetch.remove(runtime.runtimeId());
		if (prefetch != null) prefetch.cancel();
		ChunkPreparationHandle handle = preparations.remove(runtime.runtimeId());
		if (handle != null) handle.cancel();
	}

	@Override public void activatePreparedRuntime(RuntimeMap runtime) {
		// The join blocks until the phase is ready and rethrows its failure.
		requireMatchPreparation(runtime);
		MatchChunkPreparation chunks = matchPreparations.get(runtime.runtimeId());
		chunks.readiness().phaseReady().join();
		// After the transfer the handle moves to runtimePrefetch, so requireMatchPreparation fails
		// for this runtime from now on.
		chunks.transferToRuntime();
		matchPreparations.remove(runtime.runtimeId());
		runtimePrefetch.put(runtime.runtimeId(), chunks);
		chunks.readiness().allReady().whenCompleteAsync((ignored, failure) -> {
			// If cancelPreparation already removed and cancelled the handle, the two-argument
			// remove fails and nothing more is done.
			if (!runtimePrefetch.remove(runtime.runtimeId(), chunks)) return;
			if (failure != null) {
				net.dornerex.veiled.debug.performance.PerformanceRegistry.shared.add(
					net.dornerex.veiled.debug.performance.PerformanceCounter.CHUNK_BACKGROUND_FAILURES, 1L);
				Veiled.LOGGER.warn("Background chunk preparation failed for {}",
					runtime.runtimeId(), failure);
			}
			chunks.release();
		}, server);
	}

	@Override public PreparationTimeouts preparationTimeouts() {
		return config.preparationTimeouts();
	}

	@Override public PreparationLimits preparationLimits() {
		return config.preparationLimits();
	}

	/**
	 * Stops border removal and progress reports, releases all chunk preparations, invalidates
	 * coordinator state and cancels editor compilation loads whose key names this runtime.
	 */
	@Override public void cancelPreparation(RuntimeMap runtime) {
		RoomBorderCleanupJob cleanup = borderCleanups.remove(runtime.runtimeId());
		if (cleanup != null) cleanup.cancel();
		progressListeners.remove(runtime.runtimeId());
		releasePreparation(runtime);
		acoustics.invalidateRuntime(runtime.runtimeId());
		for (var entry : List.copyOf(inspectionLoads.entrySet())) {
			if (entry.getKey().runtimeId().equals(runtime.runtimeId())) entry.getValue().cancel();
		}
	}

	@Override public RuntimeMap createForkEditorWorld(MapDefinition source, String newId, UUID editor) {
		return await(createForkEditorWorldAsync(source, newId, editor));
	}

	@Override public CompletableFuture<RuntimeMap> createForkEditorWorldAsync(
			MapDefinition source, String newId, UUID editor) {
		// Unlike other editor paths, any existing reservation of the new id is refused, even by
		// the same editor.
		if (templateEditors.putIfAbsent(newId, editor) != null)
			throw new IllegalStateException("Template is already being edited");
		String runtimeId = "newmap_" + editor.toString().replace("-", "") + "_"
			+ safeId(newId) + "_" + UUID.randomUUID().toString().replace("-", "");
		try {
				// The fork gets the new id, revision 0 and the source's geometry and settings, and
				// is cloned from the source template's revision.
				MapDefinition definition = new MapDefinition(
					5, newId,
					source.displayName(), newId, source.playArea(), source.verticalBounds(), source.daySpawn(),
						source.playerSlots(), source.executionPositions(), source.gameDefaults(), 0L,
						source.meetingArea());
					return acquireAsync(runtimeId, WorldPurpose.EDIT, editor, definition,
							new WorldSource.Template(source.worldTemplateId(), source.revision(), true));
		} catch (RuntimeException failure) {
			templateEditors.remove(newId, editor);
			throw failure;
		}
	}

	@Override public RuntimeMap createMigrationWorld(MapDefinition legacyMap, UUID administrator) {
		return await(createMigrationWorldAsync(legacyMap, administrator));
	}

	@Override public CompletableFuture<RuntimeMap> createMigrationWorldAsync(
			MapDefinition legacyMap, UUID administrator) {
		// The legacy map's id becomes the template id, while the world is cloned from the existing
		// level named by its old template id.
		String templateId = legacyMap.id();
		UUID previous = templateEditors.putIfAbsent(templateId, administrator);
		if (previous != null && !previous.equals(administrator))
			throw new IllegalStateException("Template is already being edited");
		if (leases.values().stream().anyMatch(lease -> lease.purpose() == WorldPurpose.EDIT
				&& templateId.equals(lease.templateId()))) {
			templateEditors.remove(templateId, administrator);
			throw new IllegalStateException("Template already has an editor world");
		}
		String runtimeId = "migration_" + administrator.toString().replace("-", "") + "_"
				+ safeId(templateId) + "_" + UUID.randomUUID().toString().replace("-", "");
		try {
			// Keeps the legacy revision, unlike new and forked editor worlds that start at 0.
			MapDefinition runtimeDefinition = new MapDefinition(
				5,
				legacyMap.id(), legacyMap.displayName(), templateId,
				legacyMap.playArea(), legacyMap.daySpawn(), legacyMap.playerSlots(),
				legacyMap.executionPositions(), legacyMap.gameDefaults(), legacyMap.revision(),
				legacyMap.meetingArea());
			return acquireAsync(runtimeId, WorldPurpose.EDIT, administrator, runtimeDefinition,
					new WorldSource.ExistingLevel(legacyMap.worldTemplateId()));
		} catch (RuntimeException failure) {
			templateEditors.remove(templateId, administrator);
			throw failure;
		}
	}

	@Override public void publishEditorWorld(RuntimeMap editorWorld, MapDefinition definition) {
		requirePublicationLease(editorWorld, definition);
		// Publishes the editor world's content as this template revision under the runtime's id.
		backend.publishTemplateRevision(definition.worldTemplateId(), definition.revision(), editorWorld.runtimeId());
	}

	@Override public CompletableFuture<Void> publishEditorWorldAsync(
			RuntimeMap editorWorld, MapDefinition definition) {
		requirePublicationLease(editorWorld, definition);
		return backend.publishTemplateRevisionAsync(
				definition.worldTemplateId(), definition.revision(), editorWorld.runtimeId());
	}

	@Override public CompletableFuture<Void> publishMatchTemplateAsync(
			MapDefinition definition, AcousticTopology topology) {
		// A temporary PREVIEW runtime with a random id holds the template while it is converted
		// into a match template.
		String id = "match_template_" + UUID.randomUUID().toString().replace("-", "");
		return acquireAsync(id, WorldPurpose.PREVIEW, null, definition,
			new WorldSource.Template(definition.worldTemplateId(), definition.revision()))
			.thenComposeAsync(runtime -> {
				CompletableFuture<Void> ready;
				try {
					// Chunks are prepared, room borders of the given topology removed, and only
					// then is the runtime published as the match template.
					ready = registerPreparation(runtime, WorldPurpose.PREVIEW,
							preparation.prepareMatch(runtime.level(), definition))
							.thenComposeAsync(ignored -> {
								RoomBorderCleanupJob cleanup = new RoomBorderCleanupJob(runtime.level(),
									topology);
								borderCleanups.put(runtime.runtimeId(), cleanup);
								return cleanup.future();
							}, server).thenComposeAsync(ignored -> backend.publishMatchTemplateAsync(
								definition.worldTemplateId(), definition.revision(), runtime.runtimeId()),
								server);
				} catch (RuntimeException failure) {
					ready = CompletableFuture.failedFuture(failure);
				}
				// Release runs whatever the outcome; if it throws, the runtime is queued for the
				// retry in tick() and the returned future fails with that error.
				return ready.whenCompleteAsync((ignored, failure) -> {
					try {
						release(runtime);
					} catch (RuntimeException cleanup) {
						templateCleanup.put(runtime.runtimeId(), runtime);
						throw cleanup;
					}
				}, server);
			}, server);
	}

	/**
	 * Publishing needs an EDIT lease that owns the template, and the lobby dimension id can never
	 * be a template.
	 */
	private void requirePublicationLease(RuntimeMap editorWorld, MapDefinition definition) {
		WorldLease lease = requireLease(editorWorld, WorldPurpose.EDIT);
		if (!definition.worldTemplateId().equals(lease.templateId()))
			throw new IllegalStateException("Editor lease does not own template " + definition.worldTemplateId());
		if (definition.worldTemplateId().equals(config.lobbyLevelId()))
			throw new IllegalStateException("The permanent lobby dimension cannot be a map template");
	}

	/**
	 * Deletes the template revision, its acoustic and navigation artifacts, and the cached copies.
	 */
	@Override public void discardPublishedRevision(MapDefinition definition) {
		backend.deleteTemplateRevision(definition.worldTemplateId(), definition.revision());
		acousticArtifacts.delete(definition.worldTemplateId(), definition.revision());
		acousticArtifacts.navigationArtifacts()
				.delete(definition.worldTemplateId(), definition.revision());
		invalidatePublishedAcoustics(definition.worldTemplateId(), definition.revision());
	}

	@Override public void release(RuntimeMap runtimeMap) {
		WorldLease lease = requireLease(runtimeMap, runtimeMap.purpose());
		// Release is refused while players are in the world; the message lists each as name/UUID.
		if (!lease.level().players().isEmpty()) {
			String occupants = lease.level().players().stream()
				.map(player -> player.getGameProfile().name() + "/" + player.getUUID())
					.collect(java.util.stream.Collectors.joining(", "));
			throw new IllegalStateException("Runtime world " + runtimeMap.runtimeId()
				+ " still contains players [" + occupants + "]");
		}
		// Preparation is cancelled before the world is deleted so no chunk work keeps using the
		// level.
		cancelPreparation(runtimeMap);
		net.dornerex.veiled.acoustic.AcousticRuntime.release(runtimeMap.level());
		// The world is deleted before the lease is removed, so if deletion throws the lease stays
		// and a retry still passes requireLease.
		backend.deleteWorld(lease.id());
		leases.remove(lease.id(), lease);
		EditorWorldMutationTracker.runtimeReleased(runtimeMap);
	if (lease.purpose() == WorldPurpose.MATCH) {
		net.dornerex.veiled.voice.VeiledVoiceRouting.clear();
	}
		// Frees the template reservation only if this lease's owner holds it.
		if (lease.purpose() == WorldPurpose.EDIT) templateEditors.remove(lease.templateId(), lease.owner());
	}

	@Override public void pruneTemplateHistory(
			java.util.Collection<MapDefinition> liveDefinitions, int retainedUnreferencedRevisions) {
		if (retainedUnreferencedRevisions < 0)
			throw new IllegalArgumentException("retainedUnreferencedRevisions must be non-negative");
		Map<String, java.util.Set<Long>> referenced = new HashMap<>();
		for (MapDefinition map : liveDefinitions) {
			referenced.computeIfAbsent(map.worldTemplateId(), ignored -> new HashSet<>())
					.add(map.revision());
		}
		// Only templates with at least one live definition are visited.
		for (var entry : referenced.entrySet()) {
			List<Long> unreferenced = backend.templateRevisions(entry.getKey()).stream()
					.filter(revision -> !entry.getValue().contains(revision))
					.sorted(Comparator.reverseOrder()).toList();
			for (int index = retainedUnreferencedRevisions; index < unreferenced.size(); index++) {
				backend.deleteTemplateRevision(entry.getKey(), unreferenced.get(index));
				acousticArtifacts.delete(entry.getKey(), unreferenced.get(index));
				acousticArtifacts.navigationArtifacts()
						.delete(entry.getKey(), unreferenced.get(index));
				invalidatePublishedAcoustics(entry.getKey(), unreferenced.get(index));
			}
		}
	}

	private CompletableFuture<RuntimeMap> acquireAsync(String id, WorldPurpose purpose, UUID owner,
													   MapDefinition map, WorldSource source) {
		// All maps here are unsynchronized, so creation must start on the server thread.
		if (!server.isSameThread()) {
			throw new IllegalStateException("World host mutation outside server thread");
		}
		if (leases.containsKey(id)) {
			throw new IllegalStateException("World already leased: " + id);
		}
		// The lease is installed on the server thread after cloning; the lease map is checked
		// again because another acquisition may have installed the id meanwhile.
		return backend.cloneWorldAsync(source, id).thenApplyAsync(level -> {
			WorldLease lease = new WorldLease(id, purpose, owner, map.worldTemplateId(), level);
			boolean leaseInstalled = false;
			try {
				if (leases.putIfAbsent(id, lease) != null)
					throw new IllegalStateException("World already leased: " + id);
				leaseInstalled = true;
				// Vertical bounds are clamped to the cloned level's min and max Y; every other
				// field is copied unchanged.
				MapDefinition bounded = new MapDefinition(
					map.schemaVersion(), map.id(), map.displayName(), map.worldTemplateId(),
					map.playArea(), map.verticalBounds().clampedTo(level.getMinY(), level.getMaxY()),
					map.daySpawn(), map.playerSlots(), map.executionPositions(),
					map.gameDefaults(), map.revision(), map.meetingArea());
				return new RuntimeMap(bounded, id, level, purpose);
			} catch (RuntimeException failure) {
				// On failure the lease is removed if it was installed and the clone rolled back,
				// with a rollback error attached as suppressed.
				if (leaseInstalled) leases.remove(id, lease);
				try {
					backend.rollbackClone(id);
				} catch (RuntimeException cleanup) {
					failure.addSuppressed(cleanup);
				}
				throw failure;
			}
		}, server).whenCompleteAsync((runtime, failure) -> {
			// A failed EDIT acquisition, including a failed clone, frees the template reservation
			// taken by the caller.
			if (failure != null && purpose == WorldPurpose.EDIT) {
				templateEditors.remove(map.worldTemplateId(), owner);
			}
		}, server);
	}

	/**
	 * managedBlock lets the server keep running queued tasks while waiting, which the
	 * continuations submitted to the server executor need in order to complete.
	 */
	private RuntimeMap await(CompletableFuture<RuntimeMap> ready) {
		server.managedBlock(ready::isDone);
		return ready.join();
	}

	/**
	 * Fails unless a lease exists for the runtime id, has the expected purpose and holds the very
	 * same level object.
	 */
	private WorldLease requireLease(RuntimeMap runtime, WorldPurpose expected) {
		WorldLease lease = leases.get(runtime.runtimeId());
		if (lease == null) throw new IllegalStateException("No world lease: " + runtime.runtimeId());
		if (lease.purpose() != expected) {
			throw new IllegalStateException("World lease purpose mismatch: " + lease.purpose());
		}
		if (lease.level() != runtime.level()) {
			throw new IllegalStateException("Runtime level does not match lease");
		}
		return lease;
	}

	/**
	 * Lowercases with the root locale and turns every character outside a-z, 0-9, underscore, dot
	 * and dash into an underscore, so "My Map!" becomes "my_map_".
	 */
	private static String safeId(String value) {
		return value.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
	}
}
