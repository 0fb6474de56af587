/*
 * Drives map editor worlds from request to teardown. Open, create, clone and migration requests
 * check permissions and state, then queue an asynchronous world build as a pending entry keyed by
 * a random id. Once the world exists, a next-tick task may prepare it. A later tick() removes each
 * finished entry, binds and teleports every still-connected waiting player, and discards any
 * runtime that no player ended up bound to. Saving, checkpoints and recovery are delegated to
 * EditorCheckpointPublication, and discarding or deferring worlds to EditorRuntimeCleanup; both
 * share the runtime registry with this class. Queued work is only finished inside tick(), so
 * tick() has to be called regularly.
 */
package net.dornerex.veiled.map.runtime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.infrastructure.world.api.EditorWorlds;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.authoring.MapEditorWorkspace;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.persistence.MapDefinitionMigration;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapRevisionCommitter;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.runtime.ServerNextTickQueue;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.dimension.LevelStem;

/** Owns the creation, preparation and saving of editor worlds. */
public final class MapEditorWorldController {
    private final MinecraftServer server;
    private final ServerNextTickQueue nextTick;
    private final MapAdministrationService maps;
    private final MapRepository repository;
    private final EditorWorlds worlds;
    private final MapRevisionCommitter revisionCommitter;
    private final EditorRuntimeRegistry runtimes;

    /**
     * Snapshot counts: entries still in the pending map, runtimes currently bound in the registry,
     * and runtimes whose cleanup was deferred.
     */
    public record EditorWorldDiagnostics(int pending,int active,int deferred){}
    public EditorWorldDiagnostics diagnostics() { return new EditorWorldDiagnostics(pending.size(),runtimes.snapshot().size(),cleanup.deferredCount()); }
    /**
     * Keyed by PendingEditor.id rather than by player or map, so several entries may name the same
     * map. Entries leave this map only in tick().
     */
    private final Map<UUID,PendingEditor> pending = new HashMap<>();
    private final EditorRuntimeCleanup cleanup;
    private final EditorCheckpointPublication checkpoints;

    /**
     * One queued world build. runtime stays null until the created future succeeds, and ready is
     * assigned by queue right after insertion. waiting starts with the requester and keeps join
     * order. cancelled is set when the last waiter leaves or at shutdown.
     */
    private static final class PendingEditor {
        final UUID id = UUID.randomUUID(); final ServerPlayer editor; final String mapId; RuntimeMap runtime; final CompletableFuture<RuntimeMap> created;
        CompletableFuture<Void> ready; final Consumer<RuntimeMap> open; final boolean prepare;
        final Map<UUID,ServerPlayer> waiting = new LinkedHashMap<>(); boolean cancelled;
        PendingEditor(ServerPlayer editor,String mapId,CompletableFuture<RuntimeMap> created,Consumer<RuntimeMap> open,boolean prepare) {
            this.editor=editor; this.mapId=mapId; this.created=created; this.open=open; this.prepare=prepare; waiting.put(editor.getUUID(),editor);
        }
    }

    public MapEditorWorldController(
            MinecraftServer server, ServerNextTickQueue nextTick, MapAdministrationService maps,
            MapRepository repository, EditorWorlds worlds, MapRevisionCommitter revisionCommitter,
            EditorRuntimeRegistry runtimes
    ) {
        // Without a panorama store, null is forwarded to the checkpoint publisher.
        this(server, nextTick, maps, repository, worlds, revisionCommitter, runtimes, null);
    }

    public MapEditorWorldController(
            MinecraftServer server, ServerNextTickQueue nextTick, MapAdministrationService maps,
            MapRepository repository, EditorWorlds worlds, MapRevisionCommitter revisionCommitter,
            EditorRuntimeRegistry runtimes, PanoramaStore panoramas
    ) {
        this.server = server; this.nextTick = nextTick; this.maps = maps; this.repository = repository; this.worlds = worlds;
        this.revisionCommitter = revisionCommitter; this.runtimes = runtimes;
        // Cleanup is built first because the checkpoint publisher takes it as a dependency. The
        // saving check is wired back into cleanup afterwards, which resolves the two-way link
        // between them.
        cleanup = new EditorRuntimeCleanup(server, maps, worlds, runtimes);
        checkpoints = new EditorCheckpointPublication(server, maps, repository, worlds, revisionCommitter, runtimes, panoramas, cleanup, this::cancel);
        cleanup.setSaving(checkpoints::saving);
    }

    public void open(
            ServerPlayer editor, String mapId
    ) {
        // A player who is already waiting for any preparation cannot start or join another one.
        if (hasPendingPreparation(editor.getUUID())) throw VeiledOperationException.translated("error.veiled.map.editor_world_loading");
        maps.requireCanEdit(editor, mapId);
        MapEditorWorkspace workspace = maps.workspace(mapId);
        // A workspace that is past LOADING already has a runtime. The player joins it directly,
        // using a definition built from the live draft rather than the repository copy.
        if (workspace != null && workspace.state() != MapEditorWorkspace.State.LOADING) {
            workspace.requireEditable();
            openExistingEditor(editor, mapId, workspace.runtime(), workspace.document().draft().build());
            return;
        }
        // Only entries with prepare set can be joined. Migration builds run with prepare false and
        // are never shared.
        Optional<PendingEditor> loading = pending.values().stream()
                .filter(work -> work.mapId.equals(mapId) && work.prepare)
                .findFirst();
        // A cancelled entry will be discarded in tick(), so joining it is refused. Otherwise the
        // player is added to its waiting list and opened together with the other waiters.
        if (loading.isPresent()) { if (loading.get().cancelled) throw VeiledOperationException.translated("error.veiled.map.preparing_for_edit"); loading.get().waiting.put(editor.getUUID(), editor); return; }
        MapDefinition definition = repository.requireEditable(mapId);
        if (MapDefinitionMigration.isLegacyWorldReference(definition))
            throw VeiledOperationException.translated("error.veiled.map.legacy_dimension_reference", mapId, definition.worldTemplateId());
        if (worlds.templateState(definition, WorldPurpose.EDIT) != WorldState.AVAILABLE)
            throw VeiledOperationException.translated("error.veiled.map.missing_template", mapId, definition.worldTemplateId() + "@" + definition.artifactRevision());
        // The workspace is reserved before the world build so that its id can be passed to the
        // build. If starting the build throws synchronously, the reservation is dropped before the
        // failure propagates.
        workspace = maps.reserveWorkspace(definition);
        try {
            queue(editor, mapId, worlds.createEditorWorldAsync(definition, workspace.id()), (RuntimeMap runtime) -> openExistingEditor(editor, mapId, runtime, definition));
        } catch (RuntimeException failure) {
            maps.forgetIdleWorkspace(workspace);
            throw failure;
        }
    }

    public void migrateLegacy(
            ServerPlayer administrator, String mapId
    ) {
        MapDefinition legacy = repository.requireForMigration(mapId);
        if (!MapDefinitionMigration.isLegacyWorldReference(legacy)) throw VeiledOperationException.translated("error.veiled.map.not_legacy_world");
        requireNoPending(administrator, mapId);
        // Builds the migrated copy up front. Missing vertical bounds are derived from the spawn,
        // meeting, slot and execution positions, and missing game defaults fall back to the
        // standard set. The revision is bumped with a floor of 1: revision 4 becomes 5, while 0 or
        // -3 both become 1.
        MapDefinition migrated = new MapDefinition(9, legacy.id(), legacy.displayName(), legacy.id(), legacy.playArea(),
                legacy.verticalBounds()==null ? VerticalPlayBounds.aroundPositions(legacy.daySpawn(),legacy.meetingArea(),legacy.playerSlots(),legacy.executionPositions()) : legacy.verticalBounds(),
                legacy.daySpawn(), legacy.playerSlots(),
                legacy.executionPositions(), legacy.gameDefaults()==null?GameConfigs.standard():legacy.gameDefaults(),
                Math.max(1L,legacy.revision()+1L), legacy.meetingArea(),legacy.cartography(),
                Math.max(1L,legacy.revision()+1L), legacy.kind(), legacy.spatial(), legacy.panorama());
        // Uses prepare false, so prepareEditorWorld is skipped and tick() runs this consumer once.
        // It commits and persists the migrated definition. Unless something bound the runtime,
        // tick() then discards the world.
        queue(administrator, mapId, worlds.createMigrationWorldAsync(legacy, administrator.getUUID()), (RuntimeMap runtime) -> {
            revisionCommitter.commitDraft(runtime, migrated, new MapRevisionCommitter.MetadataCommit(() -> {}, () -> repository.persistDefinition(migrated, true), repository::installPersisted));
            administrator.sendSystemMessage(Component.translatable("command.veiled.map.migrated", mapId));
        }, false);
    }

    public void create(
            ServerPlayer editor, String mapId, double radius
    ) {
        requireNoPending(editor, mapId);
        maps.requireCanCreate(editor, mapId);
        UUID workspaceId = UUID.randomUUID();
        queue(editor, mapId, worlds.createNewEditorWorldAsync(mapId, workspaceId, radius), (RuntimeMap runtime)
                -> initializeNewEditor(editor, mapId, runtime, workspaceId));
    }

    /** Creates a new lobby map in a generated overworld world. */
    public void createLobby(
            ServerPlayer editor, String mapId, double radius
    ) {
        requireNoPending(editor, mapId);
        maps.requireCanCreate(editor, mapId);
        UUID workspaceId = UUID.randomUUID();
        WorldSource.Generated source = new WorldSource.Generated(LevelStem.OVERWORLD.identifier().toString());
        queue(editor, mapId, worlds.createNewEditorWorldAsync(mapId, workspaceId, radius, source), (RuntimeMap runtime)
                -> initializeNewEditor(editor, mapId, runtime, workspaceId, MapKind.LOBBY));
    }

    /** Creates an editable lobby cloned from an existing published lobby. */
    public void forkLobby(
            ServerPlayer editor, String sourceId, String targetId
    ) {
        // Unlike the other checks, this one throws a plain IllegalArgumentException instead of a
        // translated operation error.
        if (repository.require(sourceId).kind() != MapKind.LOBBY)
            throw new IllegalArgumentException("A published lobby is required");
        cloneMap(editor, sourceId, targetId);
    }

    public void create(
            ServerPlayer editor, String mapId, double radius, WorldSource source
    ) {
        requireNoPending(editor, mapId);
        maps.requireCanCreate(editor, mapId);
        UUID workspaceId = UUID.randomUUID();
        queue(editor, mapId, worlds.createNewEditorWorldAsync(mapId, workspaceId, radius, source), (RuntimeMap runtime)
                -> initializeNewEditor(editor, mapId, runtime, workspaceId));
    }

    /** Creates a separate editable workspace forked from an existing map. */
    public void cloneMap(
            ServerPlayer editor, String sourceId, String targetId
    ) {
        requireNoPending(editor, targetId);
        maps.requireCanCreate(editor, targetId);
        MapDefinition source = repository.require(sourceId);
        // The source map's edit template must exist, because the fork world is built from it.
        if (worlds.templateState(source, WorldPurpose.EDIT) != WorldState.AVAILABLE)
            throw VeiledOperationException.translated("error.veiled.map.source_template_unavailable");
        UUID workspaceId = UUID.randomUUID();
        queue(editor, targetId, worlds.createForkEditorWorldAsync(source, targetId, workspaceId), (RuntimeMap runtime) -> {
            MapDraft draft = MapDraft.fork(targetId, source);
            // The runtime is bound before the map is created so that a failing create can unbind
            // it, which leaves tick() free to discard the world.
            runtimes.bind(editor.getUUID(), runtime, workspaceId);
            try { maps.create(editor, draft); } catch (RuntimeException failure) { runtimes.remove(editor.getUUID(), runtime); throw failure; }
            editor.setGameMode(GameType.CREATIVE);
            worlds.leaveScene(editor);
            MinecraftPlayerAdapter.teleport(editor, runtime.level(), draft.daySpawn());
        });
    }

    /**
     * The floor is the block just below the spawn, and the bounds reach 10 blocks either side,
     * clamped to the level's height range. Example: spawn y 64.0 gives floor 63 and bounds 53..73.
     * With a level minimum of -64 and floor -60, the lower bound becomes -64 instead of -70.
     */
    private static VerticalPlayBounds initialVerticalBounds(PositionRegion spawn,ServerLevel level){
        int floorY=BlockPos.containing(spawn.x(),spawn.y()-1.0,spawn.z()).getY();
        return new VerticalPlayBounds(Math.max(level.getMinY(),floorY-10),Math.min(level.getMaxY(),floorY+10));
    }

    private void initializeNewEditor(
            ServerPlayer editor, String mapId, RuntimeMap runtime, UUID workspaceId
    ) { initializeNewEditor(editor, mapId, runtime, workspaceId, MapKind.MATCH); }

    private void initializeNewEditor(
            ServerPlayer editor, String mapId, RuntimeMap runtime, UUID workspaceId, MapKind kind
    ) {
        // Finishing the new world yields the spawn point. The default play area is then shifted so
        // its centre sits on that spawn: a spawn at x 100 with a centre at x 0 moves the area by
        // +100 on x.
        PositionRegion spawn = worlds.finishNewEditorWorld(runtime);
        MapDefinition initial = runtime.definition();
        runtimes.bind(editor.getUUID(), runtime, workspaceId);
        try {
            PlayArea area = initial.playArea().translated(spawn.x() - initial.playArea().centerX(), spawn.z() - initial.playArea().centerZ());
            MapDraft draft = kind == MapKind.LOBBY ? MapDraft.lobby(mapId, mapId, initial.worldTemplateId(), area, spawn) : new MapDraft(mapId, mapId, initial.worldTemplateId(), area, spawn);
            draft.setVerticalBounds(initialVerticalBounds(spawn,runtime.level()));
            maps.create(editor, draft);
        } catch (RuntimeException failure) { runtimes.remove(editor.getUUID(), runtime); throw failure; }
        editor.setGameMode(GameType.CREATIVE);
        worlds.leaveScene(editor);
        MinecraftPlayerAdapter.teleport(editor, runtime.level(), spawn);
    }

    private void openExistingEditor(
            ServerPlayer editor, String mapId, RuntimeMap runtime, MapDefinition definition
    ) {
        UUID id = editor.getUUID(); MapEditorWorkspace workspace = maps.workspace(mapId);
        // The workspace id is attached only when a workspace already exists for the map.
        if (workspace == null) runtimes.bind(id, runtime); else runtimes.bind(id, runtime, workspace.id());
        // Recovery is restored only after the edit session exists. If either step fails, the
        // binding is undone, so the runtime can still be discarded.
        try { maps.edit(editor, mapId); checkpoints.restoreRecovery(maps.workspaceFor(id)); }
        catch (RuntimeException failure) { runtimes.remove(id, runtime); throw failure; }
        editor.setGameMode(GameType.CREATIVE);
        PositionRegion spawn = definition.daySpawn();
        // A definition without a day spawn gets one by finishing the world as a new editor world.
        if (spawn == null) spawn = worlds.finishNewEditorWorld(runtime);
        worlds.leaveScene(editor);
        MinecraftPlayerAdapter.teleport(editor, runtime.level(), spawn);
    }

    private void requireNoPending(
            ServerPlayer editor, String mapId
    ) {
        if (hasPendingPreparation(editor.getUUID())) throw VeiledOperationException.translated("error.veiled.map.editor_world_loading");
        // Stricter than open(): any pending work for the map blocks the request, including
        // migrations and entries that could otherwise be joined.
        if (pending.values().stream().anyMatch(value -> value.mapId.equals(mapId))) throw VeiledOperationException.translated("error.veiled.map.preparing_for_edit");
    }

    private void queue(ServerPlayer editor, String mapId, CompletableFuture<RuntimeMap> created,
                       Consumer<RuntimeMap> open) {
        queue(editor, mapId, created, open, true);
    }

    private void queue(ServerPlayer editor, String mapId, CompletableFuture<RuntimeMap> created,
                       Consumer<RuntimeMap> open, boolean prepare) {
        PendingEditor work = new PendingEditor(editor, mapId, created, open, prepare);
        pending.put(work.id, work);
        // The ready future completes only after creation and then preparation. A failed creation
        // fails ready through thenCompose.
        work.ready = created.thenCompose(runtime -> {
            work.runtime = runtime;
            CompletableFuture<Void> ready = new CompletableFuture<>();

            ServerDiagnostics.EditorPreparation owner =
                    new ServerDiagnostics.EditorPreparation(work.id, runtime.definition().revision());

            // Preparation is deferred to a scheduled server tick and tagged with the entry id and
            // definition revision for diagnostics.
            nextTick.scheduleEditorPreparation(server, owner, () -> {

                // A cancelled entry completes normally without preparing. tick() then sees the
                // cancelled flag and discards the world.
                if (work.cancelled) {
                    ready.complete(null);
                    return;
                }

                try {
                    if (!work.prepare) {
                        ready.complete(null);
                        return;
                    }

                    // Preparation runs asynchronously, and its outcome is forwarded into ready.
                    worlds.prepareEditorWorld(runtime).whenComplete((ignored, failure) -> {
                        if (failure == null) ready.complete(null); else ready.completeExceptionally(failure);
                    });

                } catch (RuntimeException failure) {
                    ready.completeExceptionally(failure);
                }
            }, () -> ready.cancel(false));

            return ready;
        });
    }

    public void tick() {
        // Checkpoint work is advanced before pending entries are processed.
        checkpoints.tick();
        // Iterates over a copy because entries are removed during the loop and the open callbacks
        // call back into this class.
        for (PendingEditor work : List.copyOf(pending.values())) {
            if (work.ready == null || !work.ready.isDone()) continue;
            pending.remove(work.id, work);
            try {
                // Rethrows a failed or cancelled preparation as a RuntimeException, so it reaches
                // the catch below.
                work.ready.getNow(null);
                // Identity comparison keeps only waiters whose current player-list entry is the
                // same object. This drops players who disconnected or came back as a new player
                // object.
                List<ServerPlayer> connected = work.waiting.values().stream().filter(player -> server.getPlayerList().getPlayer(player.getUUID()) == player).toList();
                if (!work.cancelled && !connected.isEmpty()) {
                    // When prepared work has an editable definition, every connected waiter is
                    // opened separately, and one player's failure only unbinds and notifies that
                    // player. Otherwise the entry's own consumer runs once, as in create, clone
                    // and migration.
                    if (repository.getEditable(work.mapId)!=null && work.prepare) { for(ServerPlayer editor:connected){ try{openExistingEditor(editor,work.mapId,work.runtime,repository.requireEditable(work.mapId));}catch(RuntimeException failure){runtimes.remove(editor.getUUID(),work.runtime);maps.abandonStaleSession(editor.getUUID());VeiledNetworking.sendFailure(editor,"prepare_editor",new OperationContext("error.veiled.operation.prepare_editor",List.of(work.mapId)),failure);} } } else work.open.accept(work.runtime);
                    // Once the prepared runtime is bound to someone, the preparation hold is
                    // released and the entry skips discard.
                    if (work.prepare && runtimes.snapshot().containsValue(work.runtime)) { worlds.releasePreparation(work.runtime); continue; }
                }
            } catch (RuntimeException failure) {
                Veiled.LOGGER.error("Could not prepare editor world for {}", work.mapId, failure);
                for (ServerPlayer editor : work.waiting.values()) if (server.getPlayerList().getPlayer(editor.getUUID()) == editor) VeiledNetworking.sendFailure(editor, "prepare_editor", new OperationContext("error.veiled.operation.prepare_editor", List.of(work.mapId)), failure);
            }
            // Every path reaches this point unless it continued above. A runtime that ended up
            // bound, by any path, is kept; the rest is cleaned up.
            if (work.runtime != null && runtimes.snapshot().containsValue(work.runtime)) continue;
            MapEditorWorkspace abandoned = maps.workspace(work.mapId);
            // A workspace left with no participants is forgotten, including one reserved by open()
            // whose build failed.
            if (abandoned != null && abandoned.participants().isEmpty()) maps.forgetIdleWorkspace(abandoned);
            // Creation failed, so there is no world to discard.
            if (work.runtime == null) continue;
            runtimes.remove(work.editor.getUUID(), work.runtime);
            maps.abandonStaleSession(work.editor.getUUID());
            // If discarding throws, the runtime is deferred so a later cleanup retry can release
            // it.
            try { cleanup.discard(work.editor, work.runtime); } catch (RuntimeException failure) {
                cleanup.defer(work.runtime);
                Veiled.LOGGER.error("Could not discard editor runtime {}", work.runtime.runtimeId(), failure);
            }
        }
    }

    public boolean hasPendingPreparation() { return !pending.isEmpty(); }
    public boolean hasRegisteredRuntimes() { return runtimes.hasAny(); }

    public boolean hasPendingPreparationForMap(
            String mapId
    ) {
        return pending.values().stream().anyMatch(work -> work.mapId.equals(mapId));
    }

    public boolean hasPendingPreparation(UUID administrator) {
        // Matches any waiting player, not just the player who queued the work.
        return pending.values().stream().anyMatch(work -> work.waiting.containsKey(administrator));
    }

    public boolean hasPendingSave(
            UUID editor
    ) {
        return checkpoints.hasPendingSave(editor);
    }

    public List<String> saveDiagnostics() { return checkpoints.saveDiagnostics(); }

    public void save(
            ServerPlayer editor
    ) {
        checkpoints.save(editor);
    }

    public CompletableFuture<Void> recoverCheckpoint(
            ServerPlayer editor
    ) {
        return checkpoints.recover(editor);
    }

    public CompletableFuture<Void> checkpoint(
            ServerPlayer editor, MapDefinition definition
    ) {
        return checkpoints.checkpoint(editor, definition);
    }

    public CompletableFuture<Void> checkpointDraft(
            ServerPlayer editor, MapDefinition definition
    ) {
        return checkpoints.checkpointDraft(editor, definition);
    }
    public CompletableFuture<Void> checkpointDraftAndExit(
            ServerPlayer editor, MapDefinition definition
    ) {
        return checkpoints.checkpointDraftAndExit(editor, definition);
    }

    public CompletableFuture<Void> saveAndExitPrepared(
            ServerPlayer editor, MapDefinition definition
    ) { return checkpoints.saveAndExitPrepared(editor, definition); }

    public void cancel(
            ServerPlayer editor
    ) {
        MapEditorWorkspace current = maps.workspaceFor(editor.getUUID());
        // While the workspace is SAVING, requireEditable runs first, so any rejection it raises
        // stops the cancel before pending or cleanup state changes.
        if (current != null && current.state() == MapEditorWorkspace.State.SAVING) current.requireEditable();
        PendingEditor work = pending.values().stream().filter(value -> value.waiting.containsKey(editor.getUUID())).findFirst().orElse(null);
        // Leaving a pending build only removes this player from it. The last waiter to leave marks
        // it cancelled, and tick() discards the world.
        if (work != null) { work.waiting.remove(editor.getUUID()); if (work.waiting.isEmpty()) work.cancelled = true; return; }
        cleanup.cancel(editor);
    }

    public void deferDisconnected(
            UUID editorId
    ) {
        PendingEditor work = pending.values().stream().filter(value -> value.waiting.containsKey(editorId)).findFirst().orElse(null);
        if (work != null) { work.waiting.remove(editorId); if (work.waiting.isEmpty()) work.cancelled = true; }
        // Unlike cancel(), the cleanup handler is always told about the disconnect, even when the
        // player was only waiting on a pending build.
        cleanup.deferDisconnected(editorId);
    }

    public int releaseEmptyDeferredCleanup() {
        return cleanup.releaseEmptyDeferredCleanup();
    }

    public boolean hasDeferredCleanup() { return cleanup.hasDeferredCleanup(); }

    public int retryDeferredCleanup() { return cleanup.retryDeferredCleanup(); }

    public boolean shutdown(
            ShutdownDeadline deadline
    ) {
        // Unsaved changes are only logged; nothing is saved here.
        for (Map.Entry<UUID,RuntimeMap> entry : runtimes.snapshot().entrySet()) { MapEditorStatus status = maps.status(entry.getKey()); if (status != null && status.dirty()) Veiled.LOGGER.warn("Editor {} has unsaved changes in map {}", entry.getKey(), status.definition().id()); }
        List<PendingEditor> opening = List.copyOf(pending.values());
        for (PendingEditor work : opening) {
            // Every pending entry is marked cancelled first, so its scheduled preparation
            // completes without preparing.
            work.cancelled = true;
        }
        // Checkpoint shutdown must finish first. A false result from any wait means the deadline
        // expired.
        if (!checkpoints.shutdown(deadline)) return false;
        // For each entry the code waits for the world build, runs the scheduled tick tasks so the
        // cancelled preparation task completes ready, then waits for ready.
        for (PendingEditor work : opening) { if (!deadline.await(server, work.created::isDone)) return false; nextTick.runScheduled(server); if (!deadline.await(server, work.ready::isDone)) return false; }
        // A final tick removes the now-finished entries and discards their runtimes before cleanup
        // shuts down.
        tick();
        cleanup.shutdown();
        return true;
    }

    /**
     * Package-private delegate, so other code in this package can release or defer a runtime
     * through cleanup.
     */
    boolean releaseOrDefer(
            RuntimeMap runtime, UUID editorId, String operation
    ) {
        return cleanup.releaseOrDefer(runtime, editorId, operation);
    }
}
