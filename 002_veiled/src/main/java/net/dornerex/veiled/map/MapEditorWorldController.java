/*
 * Runs the server side of map editor worlds: it starts asynchronous world creation for editing,
 * creating, cloning and migrating maps, and it takes each map save through acoustic compilation,
 * validation and a revision commit. Three maps hold the shared state: world preparations keyed by
 * a random id, in-flight saves keyed by workspace id, and runtimes whose release failed or was
 * postponed, keyed by runtime id. Futures only record progress; `tick` and callbacks dispatched to
 * the server do the opening, player moves and cleanup. Most release paths first skip a runtime
 * that is still bound to an editor or referenced by a save. `shutdown` drains saves and
 * preparations before it releases the remaining runtimes.
 */
package net.dornerex.veiled.map;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.acoustic.AcousticCompilationKey;
import net.dornerex.veiled.acoustic.AcousticMapValidator;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.config.GameConfigs;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.mixin.PlayerListDataAccess;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.server.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.PlayerPersistenceAnchor;
import net.dornerex.veiled.server.ServerNextTickQueue;
import net.dornerex.veiled.server.VeiledOperationException;
import net.dornerex.veiled.server.diagnostic.FailureCauses;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.dornerex.veiled.world.WorldHost;
import net.dornerex.veiled.world.WorldPurpose;
import net.dornerex.veiled.world.WorldSource;
import net.dornerex.veiled.world.WorldState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Holds no locks: its maps are plain HashMaps, and the save callbacks pass the server as their
 * executor, so they run on the server's thread rather than on the compilation's thread.
 */
public final class MapEditorWorldController {
	private final MinecraftServer server;
	private final ServerNextTickQueue nextTick;
	private final MapAdministrationService maps;
	private final MapRepository repository;
	private final WorldHost worlds;
	private final MapRevisionCommitter revisionCommitter;
	private final EditorRuntimeRegistry runtimes;

	/**
	 * `active` is the size of the registry snapshot, whose entries pair editor ids with runtimes,
	 * so a runtime shared by two editors counts twice.
	 */
	public record EditorWorldDiagnostics(int pending, int active, int deferred) { }
	public EditorWorldDiagnostics diagnostics() {
		return new EditorWorldDiagnostics(pending.size(), runtimes.snapshot().size(), deferredCleanup.size());
	}
	/**
	 * Runtimes waiting to be released, keyed by runtime id. `releaseEmptyDeferredCleanup` and
	 * `retryDeferredCleanup` drain it.
	 */
	private final Map<String, RuntimeMap> deferredCleanup = new HashMap<>();
	/**
	 * Keyed by each preparation's random id rather than by player or map, so lookups by map or
	 * player scan the values.
	 */
	private final Map<UUID, PendingEditor> pending = new HashMap<>();
	/**
	 * At most one save per workspace. A newer `beginSave` for the same workspace replaces the
	 * entry, and the identity checks in the older save's callbacks then reject it.
	 */
	private final Map<UUID, PendingMapSave> pendingSaves = new HashMap<>();

	/**
	 * `compilation` and `result` are assigned after the entry is put into `pendingSaves`, which is
	 * why `tick` and `shutdown` test `compilation` for null.
	 */
	private static final class PendingMapSave {
		final MapSaveRequest request;
		final RuntimeMap runtime;
		CompletableFuture<AcousticTopology> compilation;
		CompletableFuture<Void> result;
		PendingMapSave(MapSaveRequest request, RuntimeMap runtime) { this.request = request; this.runtime = runtime; }
	}
	
	/**
	 * False when the editor has no workspace.
	 */
	public boolean hasPendingSave(UUID editor) {
		var workspace = maps.workspaceFor(editor);
		return workspace != null && pendingSaves.containsKey(workspace.id());
	}

	/**
	 * Rebuilds the compilation key exactly as `beginSave` does, so the progress lookup finds the
	 * running compilation. Elapsed nanoseconds become milliseconds by integer division, e.g.
	 * 2_500_000_000 ns shows as 2500. An empty progress is shown as "finishing".
	 */
	public List<String> saveDiagnostics() {
		return pendingSaves.values().stream().map(save -> {
			var request = save.request;
			var key = AcousticCompilationKey.publication(save.runtime.runtimeId(), request.documentRevision(), request.worldRevision());
			var progress = worlds.editorAcousticProgress(key);
			return "map save=" + request.definition().id()
				+ ", stage=" + maps.workspace(request.workspaceId()).saveState()
				+ ", document revision=" + request.documentRevision()
				+ ", world revision=" + request.worldRevision()
				+ ", elapsed ms=" + maps.workspace(request.workspaceId()).saveStageElapsedNanos() / 1_000_000L
				+ ", progress=" + progress.map(Object::toString).orElse("finishing");
		}).toList();
	}

	/**
	 * `created` completes with the runtime on whatever thread builds the world. `runtime` is
	 * filled in at that point, and `ready` completes after the next-tick preparation step.
	 * `waiting` keeps join order, so `tick` opens players in the order they asked, starting with
	 * the requester. `cancelled` is set when the last waiter leaves. `prepare` is false only for
	 * migrations.
	 */
	private static final class PendingEditor {
		final UUID id = UUID.randomUUID();
		final ServerPlayer editor;
		final String mapId;
		RuntimeMap runtime;
		final CompletableFuture<RuntimeMap> created;
		CompletableFuture<Void> ready;
		final Consumer<RuntimeMap> open;
		final boolean prepare;
		final Map<UUID, ServerPlayer> waiting = new LinkedHashMap<>();
		boolean cancelled;
		/**
		 * The requesting player is always the first waiter.
		 */
		PendingEditor(ServerPlayer editor, String mapId, CompletableFuture<RuntimeMap> created,
			Consumer<RuntimeMap> open, boolean prepare) {
			this.editor = editor; this.mapId = mapId; this.created = created; this.open = open; this.prepare = prepare;
			waiting.put(editor.getUUID(), editor);
		}
	}

	public MapEditorWorldController(MinecraftServer server, ServerNextTickQueue nextTick,
		MapAdministrationService maps, MapRepository repository, WorldHost worlds,
		MapRevisionCommitter revisionCommitter, EditorRuntimeRegistry runtimes) {
		this.server = server;
		this.nextTick = nextTick;
		this.maps = maps;
		this.repository = repository;
		this.worlds = worlds;
		this.revisionCommitter = revisionCommitter;
		this.runtimes = runtimes;
	}

	/**
	 * Handles three cases. A workspace that exists and is not loading is attached to immediately.
	 * A running edit preparation of the map gets the player added as a waiter. Otherwise a
	 * workspace is reserved and world creation starts. A cancelled preparation refuses new waiters
	 * instead of being revived.
	 */
	public void open(ServerPlayer editor, String map) {
		if (hasPendingPreparation(editor.getUUID()))
			throw VeiledOperationException.translated("error.veiled.map.editor_world_loading");
		maps.requireCanEdit(editor, map);
		var workspace = maps.workspace(map);
		if (workspace != null && workspace.state() != MapEditorWorkspace.State.LOADING) {
			workspace.requireEditable();
			openExistingEditor(editor, map, workspace.runtime(), workspace.document().draft().build());
			return;
		}
		var loading = pending.values().stream()
			.filter(work -> work.mapId.equals(map) && work.prepare).findFirst();
		if (loading.isPresent()) {
			if (loading.get().cancelled)
				throw VeiledOperationException.translated("error.veiled.map.preparing_for_edit");
			loading.get().waiting.put(editor.getUUID(), editor);
			return;
		}
		var definition = repository.requireEditable(map);
		if (MapDefinitionMigration.isLegacyWorldReference(definition))
			throw VeiledOperationException.translated("error.veiled.map.legacy_dimension_reference", map, definition.worldTemplateId());
		if (worlds.templateState(definition, WorldPurpose.EDIT) != WorldState.AVAILABLE)
			throw VeiledOperationException.translated("error.veiled.map.missing_template", map, definition.worldTemplateId() + "@" + definition.revision());
		workspace = maps.reserveWorkspace(definition);
		// If queuing throws synchronously, the reserved workspace is forgotten so the map is not
		// left holding an idle reservation.
		try {
			queue(editor, map, worlds.createEditorWorldAsync(definition, workspace.id()),
				runtime -> openExistingEditor(editor, map, runtime, definition));
		} catch (RuntimeException failure) {
			maps.forgetIdleWorkspace(workspace);
			throw failure;
		}
	}

	/**
	 * Only maps that still use a legacy world reference qualify. The new revision is max(1, old +
	 * 1): revision 4 becomes 5, while 0 or -3 become 1.
	 */
	public void migrateLegacy(ServerPlayer administrator, String map) {
		var legacy = repository.requireForMigration(map);
		if (!MapDefinitionMigration.isLegacyWorldReference(legacy))
			throw VeiledOperationException.translated("error.veiled.map.not_legacy_world");
		requireNoPending(administrator, map);
		MapDefinition migrated = new MapDefinition(5, legacy.id(), legacy.displayName(),
			legacy.id(), legacy.playArea(), legacy.daySpawn(), legacy.playerSlots(), legacy.executionPositions(),
			legacy.gameDefaults() == null ? GameConfigs.standard() : legacy.gameDefaults(),
			Math.max(1L, legacy.revision() + 1L), legacy.meetingArea());
		// Queued with prepare false, so no editor preparation runs and `tick` calls this consumer
		// directly. The migration runtime is never bound to an editor, so `tick` discards it right
		// after the commit.
		queue(administrator, map, worlds.createMigrationWorldAsync(legacy, administrator.getUUID()), runtime -> {
			revisionCommitter.commitDraft(runtime, migrated, () -> repository.save(migrated));
			administrator.sendSystemMessage(Component.translatable("command.veiled.map.migrated", map));
		}, false);
	}

	/**
	 * A fresh workspace id is made here because no workspace is reserved yet;
	 * `initializeNewEditor` binds the runtime under it. The overload below differs only in passing
	 * a world source.
	 */
	public void create(ServerPlayer editor, String map, double radius) {
		requireNoPending(editor, map);
		maps.requireCanCreate(editor, map);
		UUID workspaceId = UUID.randomUUID();
		queue(editor, map, worlds.createNewEditorWorldAsync(map, workspaceId, radius),
			runtime -> initializeNewEditor(editor, map, runtime, workspaceId));
	}

	public void create(ServerPlayer editor, String map, double radius, WorldSource source) {
		requireNoPending(editor, map);
		maps.requireCanCreate(editor, map);
		UUID workspaceId = UUID.randomUUID();
		queue(editor, map, worlds.createNewEditorWorldAsync(map, workspaceId, radius, source),
			runtime -> initializeNewEditor(editor, map, runtime, workspaceId));
	}

	/**
	 * The source map's edit template must be available before the fork starts. The fork is bound
	 * before `maps.create` and unbound if that throws. The runtime is then unbound, so `tick`
	 * discards it after reporting the failure to the waiters.
	 */
	public void cloneMap(ServerPlayer editor, String sourceId, String targetId) {
		requireNoPending(editor, targetId);
		maps.requireCanCreate(editor, targetId);
		MapDefinition source = repository.require(sourceId);
		if (worlds.templateState(source, WorldPurpose.EDIT) != WorldState.AVAILABLE)
			throw VeiledOperationException.translated("error.veiled.map.source_template_unavailable");
		UUID workspaceId = UUID.randomUUID();
		queue(editor, targetId, worlds.createForkEditorWorldAsync(source, targetId, workspaceId), runtime -> {
			MapDraft draft = MapDraft.fork(targetId, source);
			runtimes.bind(editor.getUUID(), runtime, workspaceId);
			try {
				maps.create(editor, draft);
			} catch (RuntimeException failure) {
				runtimes.remove(editor.getUUID(), runtime);
				throw failure;
			}
			editor.setGameMode(GameType.CREATIVE);
			MinecraftPlayerAdapter.teleport(editor, runtime.level(), draft.daySpawn());
		});
	}

	/**
	 * The floor is the block under the spawn point, and the bounds reach 10 blocks either way,
	 * clamped to the level. A spawn at y 64.0 gives floor 63 and bounds 53 to 73. A floor of -60
	 * in a level with minimum -64 gives -64 to -50.
	 */
	private static VerticalPlayBounds initialVerticalBounds(PositionRegion spawn, ServerLevel level) {
		int floorY = BlockPos.containing(spawn.x(), spawn.y() - 1.0, spawn.z()).getY();
		return new VerticalPlayBounds(Math.max(level.getMinY(), floorY - 10),
			Math.min(level.getMaxY(), floorY + 10));
	}

	/**
	 * The play area is centred on the spawn's x and z and keeps the radius from the runtime's
	 * initial definition. A failing `maps.create` undoes the binding before rethrowing.
	 */
	private void initializeNewEditor(ServerPlayer editor, String map, RuntimeMap runtime, UUID workspaceId) {
		PositionRegion spawn = worlds.finishNewEditorWorld(runtime);
		var initial = runtime.definition();
		runtimes.bind(editor.getUUID(), runtime, workspaceId);
		try {
			maps.create(editor, map, initial.worldTemplateId(), new CircularPlayArea(
				spawn.x(), spawn.z(), initial.playArea().radius()), initialVerticalBounds(spawn, runtime.level()), spawn);
		} catch (RuntimeException failure) {
			runtimes.remove(editor.getUUID(), runtime);
			throw failure;
		}
		editor.setGameMode(GameType.CREATIVE);
		MinecraftPlayerAdapter.teleport(editor, runtime.level(), spawn);
	}

	/**
	 * Binds under the workspace id when a workspace exists, and without one otherwise. If
	 * `maps.edit` fails, the binding is undone so the runtime can be cleaned up. A definition with
	 * no day spawn falls back to the spawn that `finishNewEditorWorld` returns.
	 */
	private void openExistingEditor(ServerPlayer editor, String map, RuntimeMap runtime, MapDefinition definition) {
		UUID id = editor.getUUID();
		var workspace = maps.workspace(map);
		if (workspace == null) runtimes.bind(id, runtime);
		else runtimes.bind(id, runtime, workspace.id());
		try { maps.edit(editor, map); }
		catch (RuntimeException failure) { runtimes.remove(id, runtime); throw failure; }
		editor.setGameMode(GameType.CREATIVE);
		var spawn = definition.daySpawn();
		if (spawn == null) spawn = worlds.finishNewEditorWorld(runtime);
		MinecraftPlayerAdapter.teleport(editor, runtime.level(), spawn);
	}

	/**
	 * Stricter than `open`: it rejects any preparation of the map, migrations included, instead of
	 * joining it.
	 */
	private void requireNoPending(ServerPlayer editor, String map) {
		if (hasPendingPreparation(editor.getUUID()))
			throw VeiledOperationException.translated("error.veiled.map.editor_world_loading");
		if (pending.values().stream().anyMatch(value -> value.mapId.equals(map)))
			throw VeiledOperationException.translated("error.veiled.map.preparing_for_edit");
	}

	private void queue(ServerPlayer editor, String map, CompletableFuture<RuntimeMap> created, Consumer<RuntimeMap> open) {
		queue(editor, map, created, open, true);
	}

	/**
	 * The work is registered before the future chain is built, so checks made right after see it.
	 * The `thenCompose` stage only records the runtime and schedules the next-tick step, so the
	 * world preparation itself starts on the server thread. Creation failures pass straight
	 * through to `ready`.
	 */
	private void queue(ServerPlayer editor, String map, CompletableFuture<RuntimeMap> created,
		Consumer<RuntimeMap> open, boolean prepare) {
		PendingEditor work = new PendingEditor(editor, map, created, open, prepare);
		pending.put(work.id, work);
		// `ready` is assigned only after the entry is visible in `pending`, so `tick` skips
		// entries whose `ready` is still null.
		work.ready = created.thenCompose(runtime -> {
			work.runtime = runtime;
			var ready = new CompletableFuture<Void>();
			nextTick.schedule(server, () -> {
				// A cancelled work still completes `ready` normally, so `tick` collects it and its
				// cleanup discards the unused runtime.
				if (work.cancelled) { ready.complete(null); return; }
				try {
					if (!work.prepare) ready.complete(null);
					else worlds.prepareEditorWorld(runtime).whenComplete((ignored, error) -> {
						if (error == null) ready.complete(null);
						else ready.completeExceptionally(error);
					});
				} catch (RuntimeException failure) { ready.completeExceptionally(failure); }
			});
			return ready;
		});
	}

	/**
	 * Runs in two phases: first it enforces time limits on running publications, then it finishes
	 * preparations whose `ready` is done. Both loops iterate copies because their bodies remove
	 * entries.
	 */
	public void tick() {
		for (PendingMapSave save : List.copyOf(pendingSaves.values())) {
			// Draft saves start with an already completed compilation, so only unfinished
			// publications are watched here.
			if (save.compilation == null || save.compilation.isDone()) continue;
			var workspace = maps.workspace(save.request.workspaceId());
			var key = AcousticCompilationKey.publication(
				save.runtime.runtimeId(), save.request.documentRevision(), save.request.worldRevision());
			// Maps the compilation's stage to a save state: LOADING_CHUNKS gives PREPARING,
			// BUILDING_ROOMS gives COMPILING, and any other stage gives CAPTURING.
			worlds.editorAcousticProgress(key).ifPresent(progress -> workspace.saveStage(switch (progress.stage()) {
				case LOADING_CHUNKS -> EditorSaveState.PREPARING;
				case BUILDING_ROOMS -> EditorSaveState.COMPILING;
				default -> EditorSaveState.CAPTURING;
			}));
			// The limit is chosen from the current stage: the chunk-load limit while PREPARING,
			// the acoustic limit otherwise. With a 30000 ms limit, the save fails once the stage
			// has run longer than 30_000_000_000 ns.
			long timeoutMillis = workspace.saveState() == EditorSaveState.PREPARING
				? worlds.preparationTimeouts().chunkLoadMillis()
				: worlds.preparationTimeouts().acousticMillis();
			if (workspace.saveStageElapsedNanos() > TimeUnit.MILLISECONDS.toNanos(timeoutMillis)) {
				// Failing the compilation future lets the save's completion stage unregister the
				// save and mark it FAILED. The world-side work is stopped separately by
				// `cancelPreparation`.
				save.compilation.completeExceptionally(VeiledOperationException.translated(
					"error.veiled.map.acoustic_compilation_timeout"));
				worlds.cancelPreparation(save.runtime);
			}
		}
		for (PendingEditor work : List.copyOf(pending.values())) {
			if (work.ready == null || !work.ready.isDone()) continue;
			// Removed before anything can throw, so a failure below never leaves the entry in
			// `pending`.
			pending.remove(work.id, work);
			try {
				// Rethrows a creation or preparation failure as a CompletionException, which the
				// outer catch handles.
				work.ready.getNow(null);
				// Keeps only waiters whose online player object is this exact instance, which
				// drops anyone who disconnected or reconnected since.
				var connected = work.waiting.values().stream()
					.filter(player -> server.getPlayerList().getPlayer(player.getUUID()) == player).toList();
				if (!work.cancelled && !connected.isEmpty()) {
					// When an editable definition exists and this is an edit preparation, each
					// waiter is opened separately, and a failure is unbound and reported to that
					// player alone. Otherwise the stored consumer runs once, and any failure goes
					// to the outer catch, which notifies all connected waiters.
					if (repository.getEditable(work.mapId) != null && work.prepare) {
						for (ServerPlayer editor : connected) {
							try {
								openExistingEditor(editor, work.mapId, work.runtime, repository.requireEditable(work.mapId));
							} catch (RuntimeException failure) {
								runtimes.remove(editor.getUUID(), work.runtime);
								maps.abandonStaleSession(editor.getUUID());
								VeiledNetworking.sendFailure(editor, "prepare_editor", new OperationContext(
									"error.veiled.operation.prepare_editor", List.of(work.mapId)), failure);
							}
						}
					} else work.open.accept(work.runtime);
					// A runtime that is still bound keeps running; anything else falls through to cleanup.
					if (work.prepare && runtimes.snapshot().containsValue(work.runtime)) {
						worlds.releasePreparation(work.runtime);
						continue;
					}
				}
			} catch (RuntimeException failure) {
				Veiled.LOGGER.error("Could not prepare editor world for {}", work.mapId, failure);
				for (ServerPlayer editor : work.waiting.values()) {
					if (server.getPlayerList().getPlayer(editor.getUUID()) == editor)
						VeiledNetworking.sendFailure(editor, "prepare_editor", new OperationContext(
							"error.veiled.operation.prepare_editor", List.of(work.mapId)), failure);
				}
			}
			// Cleanup covers cancelled, failed or unclaimed runtimes. One still bound to some
			// editor is left running.
			if (work.runtime != null && runtimes.snapshot().containsValue(work.runtime)) continue;
			// Forgets a workspace that `open` reserved if nobody ended up participating.
			var abandoned = maps.workspace(work.mapId);
			if (abandoned != null && abandoned.participants().isEmpty())
				maps.forgetIdleWorkspace(abandoned);
			// A null runtime means creation itself failed, so there is nothing to release.
			if (work.runtime == null) continue;
			runtimes.remove(work.editor.getUUID(), work.runtime);
			maps.abandonStaleSession(work.editor.getUUID());
			// If the discard throws, the runtime is queued for a later retry instead of being
			// lost.
			try {
				discard(work.editor, work.runtime);
			} catch (RuntimeException cleanup) {
				deferredCleanup.put(work.runtime.runtimeId(), work.runtime);
				Veiled.LOGGER.error("Could not discard editor runtime {}", work.runtime.runtimeId(), cleanup);
			}
		}
	}

	public boolean hasPendingPreparation() { return !pending.isEmpty(); }
	public boolean hasRegisteredRuntimes() { return runtimes.hasAny(); }
	public boolean hasPendingPreparationForMap(String map) {
		return pending.values().stream().anyMatch(work -> work.mapId.equals(map));
	}
	/**
	 * Looks at waiting lists, so a player who cancelled stops counting even while the preparation
	 * is still in `pending`.
	 */
	public boolean hasPendingPreparation(UUID administrator) {
		return pending.values().stream().anyMatch(work -> work.waiting.containsKey(administrator));
	}

	/**
	 * `prepareSave` produces the definition to publish; the save then runs with exit afterwards.
	 */
	public void save(ServerPlayer editor) {
		saveAndExitPrepared(editor, maps.prepareSave(editor));
	}

	/**
	 * The four public entry points differ only in save kind (published or draft) and whether the
	 * editor leaves once the save succeeds.
	 */
	public CompletableFuture<Void> checkpoint(ServerPlayer editor, MapDefinition definition) {
		return beginSave(editor, definition, MapSaveTransaction.SaveKind.PUBLISHED, false);
	}

	public CompletableFuture<Void> checkpointDraft(ServerPlayer editor, MapDefinition definition) {
		return beginSave(editor, definition, MapSaveTransaction.SaveKind.DRAFT, false);
	}

	public CompletableFuture<Void> checkpointDraftAndExit(ServerPlayer editor, MapDefinition definition) {
		return beginSave(editor, definition, MapSaveTransaction.SaveKind.DRAFT, true);
	}

	public CompletableFuture<Void> saveAndExitPrepared(ServerPlayer editor, MapDefinition definition) {
		return beginSave(editor, definition, MapSaveTransaction.SaveKind.PUBLISHED, true);
	}

	/**
	 * Snapshots the document revision and world revision, registers the save, then compiles
	 * acoustics (publications only). On the server thread it checks that the save is still
	 * registered and both revisions are unchanged, validates, and hands the commit to
	 * `revisionCommitter`. A final stage records the outcome, unregisters the save, ends it and
	 * optionally exits the editor.
	 */
	private CompletableFuture<Void> beginSave(
		ServerPlayer editor,
		MapDefinition definition,
		MapSaveTransaction.SaveKind kind,
		boolean exitAfterSave
	) {
		long publicationStarted = System.nanoTime();
		MapEditorWorkspace workspace = maps.workspaceFor(editor.getUUID());
		workspace.beginSave();
		maps.publishWorkspaceChanged(workspace);
		UUID id = workspace.id();
		RuntimeMap runtime = workspace.runtime();
		var status = maps.status(editor.getUUID());
		// Captured now so later stages can detect block edits made while the save is running.
		long worldRevision = runtimes.worldRevision(runtime);
		MapSaveRequest request = new MapSaveRequest(
			id, editor.getUUID(), status.draftRevision(), worldRevision, definition, kind, exitAfterSave);
		PendingMapSave save = new PendingMapSave(request, runtime);
		// Registered before compilation starts, so `tick` can time it out and `saving` keeps the
		// runtime from being released mid-save.
		pendingSaves.put(id, save);
		try {
			workspace.saveStage(EditorSaveState.CAPTURING);
			// Draft saves skip compilation, so their topology is null.
			save.compilation = kind == MapSaveTransaction.SaveKind.DRAFT
				? CompletableFuture.completedFuture(null)
				: worlds.compileEditorAcoustics(runtime, definition,
					AcousticCompilationKey.publication(runtime.runtimeId(), status.draftRevision(), worldRevision));
			save.result = save.compilation.thenComposeAsync(topology -> {
				// Aborts if this save was replaced by a newer one for the same workspace, or
				// already removed.
				if (pendingSaves.get(id) != save) {
					throw VeiledOperationException.translated("error.veiled.map.save_cancelled");
				}
				// A topology compiled from an older document or older blocks would not match the
				// current map, so such saves are refused.
				requireSaveStillCurrent(request);
				if (kind == MapSaveTransaction.SaveKind.PUBLISHED) {
					long start = System.nanoTime();
					var report = new AcousticMapValidator().validate(definition, topology);
					if (!report.valid()) throw new MapCompilationException(report.issues());
					workspace.clearCompilationIssues();
					Veiled.LOGGER.info("Map {} validation completed in {} ms",
						definition.id(), (System.nanoTime() - start) / 1_000_000.0);
				}
				workspace.saveStage(EditorSaveState.FLUSHING);
				// The committer runs this later, so the revisions are checked again at commit
				// time. `commitCheckpoint` gets false for a publication and true for a draft.
				Runnable commit = () -> {
					workspace.saveStage(EditorSaveState.COMMITTING);
					requireSaveStillCurrent(request);
					maps.commitCheckpoint(workspace.id(), definition, false);
				};
				var result = kind == MapSaveTransaction.SaveKind.PUBLISHED
					? revisionCommitter.commitPublishedAsync(runtime, definition, topology, commit)
					: revisionCommitter.commitDraftAsync(runtime, definition, () -> {
						workspace.saveStage(EditorSaveState.COMMITTING);
						requireSaveStillCurrent(request);
						maps.commitCheckpoint(workspace.id(), definition, true);
					});
				// Set once the committer has been handed the work; the returned future may still
				// be running.
				workspace.saveStage(EditorSaveState.COPYING);
				return result;
			}, server);
			// Runs on the server thread after success or failure alike.
			save.result = save.result.whenCompleteAsync((ignored, error) -> {
				// For publications, clears or records compilation issues and records wall time
				// since `publicationStarted`, which covers compilation, validation and commit.
				if (kind == MapSaveTransaction.SaveKind.PUBLISHED) {
					if (error == null) workspace.clearCompilationIssues();
					else {
						Throwable cause = FailureCauses.unwrap(error);
						if (cause instanceof MapCompilationException compilationFailure) {
							workspace.recordCompilationIssues(request.documentRevision(), request.worldRevision(), compilationFailure.issues());
						}
					}
					long elapsed = System.nanoTime() - publicationStarted;
					PerformanceRegistry.shared.recordWall(PerformanceStage.MAP_PUBLICATION, elapsed);
					if (error == null) PerformanceRegistry.shared.publicationCommitted(definition.id(), definition.revision(), elapsed);
				}
				// Removes only this save's entry, leaving any newer save for the workspace in
				// place.
				pendingSaves.remove(id, save);
				// After a failure, if the repository already holds an equal editable definition,
				// the workspace is still marked saved at that revision and the runtime's current
				// world revision.
				if (error != null && definition.equals(repository.getEditable(definition.id())))
					workspace.markSaved(definition.revision(), runtimes.worldRevision(runtime));
				if (error != null) workspace.saveStage(EditorSaveState.FAILED);
				workspace.endSave();
				maps.publishWorkspaceChanged(workspace);
				// With no participants left, the workspace is forgotten and the runtime is queued
				// for deferred release.
				if (workspace.participants().isEmpty()) {
					maps.forgetIdleWorkspace(workspace);
					deferredCleanup.put(runtime.runtimeId(), runtime);
				} else {
					var attachment = maps.status(editor.getUUID());
					// The editor exits only after success, only while attached to the same session
					// as at save start, and only while still online as the same player object. A
					// failure here fails the returned future even though the commit went through.
					if (error == null && exitAfterSave && attachment != null
						&& attachment.sessionId().equals(status.sessionId())
						&& server.getPlayerList().getPlayer(editor.getUUID()) == editor) {
						try {
							cancel(editor);
						} catch (RuntimeException cleanup) {
							var committed = VeiledOperationException.translated(
								"error.veiled.map.checkpoint_committed_cleanup_failed");
							committed.addSuppressed(cleanup);
							throw committed;
						}
					}
				}
			}, server);
			return save.result;
		} catch (RuntimeException failure) {
			pendingSaves.remove(id, save);
			if (FailureCauses.unwrap(failure) instanceof MapCompilationException compilation)
				workspace.recordCompilationIssues(
					request.documentRevision(), request.worldRevision(), compilation.issues());
			workspace.endSave();
			maps.publishWorkspaceChanged(workspace);
			throw failure;
		}
	}

	/**
	 * The document revision is checked before the world revision, so a save with both changed
	 * reports the definition change.
	 */
	private void requireSaveStillCurrent(MapSaveRequest request) {
		var workspace = maps.workspace(request.workspaceId());
		if (workspace.document().draftRevision() != request.documentRevision()) {
			throw VeiledOperationException.translated("error.veiled.map.definition_changed_save_again");
		}
		if (runtimes.worldRevision(workspace.runtime()) != request.worldRevision()) {
			throw VeiledOperationException.translated("error.veiled.map.blocks_changed_save_again");
		}
	}

	/**
	 * While the workspace is SAVING, `requireEditable` is consulted before any state changes.
	 */
	public void cancel(ServerPlayer editor) {
		MapEditorWorkspace workspace = maps.workspaceFor(editor.getUUID());
		if (workspace != null && workspace.state() == MapEditorWorkspace.State.SAVING) {
			workspace.requireEditable();
		}
		PendingEditor work = pending.values().stream()
			.filter(value -> value.waiting.containsKey(editor.getUUID())).findFirst().orElse(null);
		// A player still waiting for a preparation just leaves it. The last one to leave cancels
		// it, and `tick` does the cleanup.
		if (work != null) {
			work.waiting.remove(editor.getUUID());
			if (work.waiting.isEmpty()) work.cancelled = true;
			return;
		}
		var runtime = runtimes.get(editor.getUUID());
		RuntimeException cleanupFailure = null;
		try {
			if (runtime != null) {
				// If evacuation fails, the runtime is deferred without release and release is
				// skipped. If release fails, the runtime is queued. Either way `maps.cancel` still
				// runs before the resulting exception is thrown.
				try {
					evacuateEditor(editor, runtime);
				} catch (RuntimeException failure) {
					deferRuntimeWithoutRelease(runtime, editor.getUUID(), "Cancelled map edit", failure);
					cleanupFailure = VeiledOperationException.translated(
						"error.veiled.map.cleanup_cancelled_queued");
					cleanupFailure.addSuppressed(failure);
				}
				if (cleanupFailure == null && !releaseOrDefer(runtime, editor.getUUID(), "Cancelled map edit")) {
					cleanupFailure = VeiledOperationException.translated(
						"error.veiled.map.runtime_queued_for_cleanup");
				}
			}
		} finally {
			maps.cancel(editor);
		}
		if (cleanupFailure != null) throw cleanupFailure;
	}

	/**
	 * Like `cancel` for a player who is gone: no evacuation is attempted. The runtime is queued
	 * only when no other editor holds it and no save uses it. A different runtime already queued
	 * under the same id raises IllegalStateException.
	 */
	public void deferDisconnected(UUID editorId) {
		PendingEditor work = pending.values().stream()
			.filter(value -> value.waiting.containsKey(editorId)).findFirst().orElse(null);
		if (work != null) {
			work.waiting.remove(editorId);
			if (work.waiting.isEmpty()) work.cancelled = true;
		}
		RuntimeMap runtime = runtimes.remove(editorId);
		if (runtime == null) return;
		maps.abandonStaleSession(editorId);
		if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) return;
		RuntimeMap existing = deferredCleanup.putIfAbsent(runtime.runtimeId(), runtime);
		if (existing != null && existing != runtime)
			throw new IllegalStateException("Editor runtime cleanup collision: " + runtime.runtimeId());
	}

	/**
	 * Releases only a runtime that is unbound, not saving and has no players in its level. It does
	 * not move players out. On failure it logs, and the runtime stays queued.
	 */
	private boolean releaseDeferredIfEmpty(RuntimeMap runtime) {
		if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) return false;
		if (!runtime.level().players().isEmpty()) return false;
		try {
			worlds.release(runtime);
			runtimes.released(runtime);
			deferredCleanup.remove(runtime.runtimeId(), runtime);
			return true;
		} catch (RuntimeException failure) {
			Veiled.LOGGER.error("Could not release deferred editor runtime {}", runtime.runtimeId(), failure);
			return false;
		}
	}

	public int releaseEmptyDeferredCleanup() {
		int released = 0;
		for (RuntimeMap runtime : List.copyOf(deferredCleanup.values())) {
			if (releaseDeferredIfEmpty(runtime)) released++;
		}
		return released;
	}

	public boolean hasDeferredCleanup() { return !deferredCleanup.isEmpty(); }

	/**
	 * Unlike `releaseEmptyDeferredCleanup`, it first moves players out to the lobby. It tries
	 * every entry, then throws the first failure with the later ones suppressed.
	 */
	public int retryDeferredCleanup() {
		int released = 0;
		RuntimeException failure = null;
		for (RuntimeMap runtime : List.copyOf(deferredCleanup.values())) {
			if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) continue;
			try {
				evacuateRuntime(runtime);
				worlds.release(runtime);
				runtimes.released(runtime);
				deferredCleanup.remove(runtime.runtimeId(), runtime);
				released++;
			} catch (RuntimeException exception) {
				if (failure == null) failure = exception;
				else failure.addSuppressed(exception);
			}
		}
		if (failure != null) throw failure;
		return released;
	}

	/**
	 * Order matters. First it cancels unfinished compilations and waits for each save to settle.
	 * Then it cancels preparations and waits for them, after which `tick` collects them and
	 * deferred cleanup is retried. Last, every bound runtime is evacuated and released.
	 * `managedBlock` keeps running queued server tasks while it waits, which the save callbacks
	 * need because they are dispatched to the server.
	 */
	public void shutdown() {
		for (PendingMapSave save : List.copyOf(pendingSaves.values())) {
			if (save.compilation != null && !save.compilation.isDone()) {
				worlds.cancelPreparation(save.runtime);
				save.compilation.cancel(false);
			}
			server.managedBlock(save.result::isDone);
		}
		for (PendingEditor work : List.copyOf(pending.values())) {
			work.cancelled = true;
			server.managedBlock(work.created::isDone);
			// `ready` is completed by a task in the next-tick queue, so that queue is run before
			// waiting on `ready`.
			nextTick.runScheduled(server);
			server.managedBlock(work.ready::isDone);
		}
		tick();
		RuntimeException failure = null;
		try { retryDeferredCleanup(); } catch (RuntimeException exception) { failure = exception; }
		// Set.copyOf turns a runtime shared by several editors into one entry. All of its bindings
		// are removed and their sessions abandoned, so `releaseOrDefer` no longer sees it as in
		// use.
		for (RuntimeMap runtime : Set.copyOf(runtimes.snapshot().values())) {
			try {
				evacuateRuntime(runtime);
				for (var entry : runtimes.snapshot().entrySet()) {
					if (entry.getValue() != runtime) continue;
					runtimes.remove(entry.getKey(), runtime);
					maps.abandon(entry.getKey());
				}
				if (!releaseOrDefer(runtime, null, "Editor shutdown")) {
					throw VeiledOperationException.translated("error.veiled.map.runtime_queued_for_cleanup");
				}
			} catch (RuntimeException exception) {
				if (failure == null) failure = exception;
				else failure.addSuppressed(exception);
			}
		}
		if (failure != null) throw failure;
	}

	/**
	 * Moves every player in the runtime's level to the lobby in adventure mode and saves their
	 * data.
	 */
	private void evacuateRuntime(RuntimeMap runtime) {
		var lobby = worlds.lobby();
		for (ServerPlayer player : List.copyOf(runtime.level().players())) {
			player.setGameMode(GameType.ADVENTURE);
			PlayerPersistenceAnchor.evacuate(player, lobby);
			saveLobbyPosition(player);
		}
	}

	/**
	 * Moves only the given editor, whatever level they are currently in.
	 */
	private void evacuateEditor(ServerPlayer editor, RuntimeMap runtime) {
		editor.setGameMode(GameType.ADVENTURE);
		var lobby = worlds.lobby();
		PlayerPersistenceAnchor.evacuate(editor, lobby);
		saveLobbyPosition(editor);
	}

	/**
	 * Returns true when the runtime was released, or when it is still bound or saving and so was
	 * left alone. Returns false only when release failed and the runtime was queued.
	 */
	boolean releaseOrDefer(RuntimeMap runtime, UUID editorId, String operation) {
		if (editorId != null) runtimes.remove(editorId, runtime);
		if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) return true;
		try {
			worlds.release(runtime);
			runtimes.released(runtime);
			return true;
		} catch (RuntimeException failure) {
			deferredCleanup.put(runtime.runtimeId(), runtime);
			Veiled.LOGGER.error("{} could not release runtime {}. Runtime entered deferred cleanup.",
				operation, runtime.runtimeId(), failure);
			return false;
		}
	}

	/**
	 * Used when players could not be moved out, so the runtime is queued without attempting
	 * release.
	 */
	private void deferRuntimeWithoutRelease(
		RuntimeMap runtime, UUID editorId, String operation, RuntimeException failure
	) {
		if (editorId != null) runtimes.remove(editorId, runtime);
		if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) return;
		RuntimeMap existing = deferredCleanup.putIfAbsent(runtime.runtimeId(), runtime);
		if (existing != null && existing != runtime) failure.addSuppressed(new IllegalStateException(
			"Editor runtime cleanup collision: " + runtime.runtimeId()));
		Veiled.LOGGER.error("{} could not evacuate runtime {}. Runtime entered deferred cleanup.",
			operation, runtime.runtimeId(), failure);
	}

	/**
	 * Moves the editor out only if they are in the runtime's level. Release failures propagate to
	 * the caller, which queues the runtime.
	 */
	private void discard(ServerPlayer editor, RuntimeMap runtime) {
		if (editor.level() == runtime.level()) {
			editor.setGameMode(GameType.ADVENTURE);
			var lobby = worlds.lobby();
			PlayerPersistenceAnchor.evacuate(editor, lobby);
			saveLobbyPosition(editor);
		}
		worlds.release(runtime);
		runtimes.released(runtime);
	}

	/**
	 * Writes the player's data right after evacuation, so the lobby position is stored. Players
	 * without a connection are skipped.
	 */
	private void saveLobbyPosition(ServerPlayer player) {
		if (player.connection != null)
			((PlayerListDataAccess) worlds.lobby().level().getServer().getPlayerList())
				.veiled$playerDataStorage().save(player);
	}

	/**
	 * Matches by identity against the runtime of each in-flight save.
	 */
	private boolean saving(RuntimeMap runtime) {
		return pendingSaves.values().stream().anyMatch(save -> save.runtime == runtime);
	}
}
