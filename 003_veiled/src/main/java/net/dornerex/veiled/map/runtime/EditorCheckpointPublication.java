/*
 * Saves map editor workspaces as drafts or publications, both when an editor asks and as periodic
 * automatic draft checkpoints, and reconciles publications whose outcome was left unresolved.
 * beginSave takes a guard on the workspace's runtime and registers a PendingMapSave under the
 * workspace id. It then chains these stages on the server executor: acoustic compilation (only for
 * non-metadata publications), panorama validation, a check that the document and world are
 * unchanged, and a revision commit. A final stage records metrics and moves saves that need
 * reconciliation into recoverySaves, keyed by map id. It also releases the guard and may take the
 * editor out of the workspace. tick schedules checkpoints and cancels compilations that exceed
 * their timeout, recover finalizes retained saves, and shutdown waits for all outstanding saves
 * and recoveries.
 */
package net.dornerex.veiled.map.runtime;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.ObservedOperationIdentity;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.StartupOutcome;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationKey;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.world.api.EditorInspectionWorlds;
import net.dornerex.veiled.infrastructure.world.preparation.MatchPreparationStage;
import net.dornerex.veiled.map.authoring.EditorSaveState;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapDraftState;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.authoring.MapEditorWorkspace;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapRevisionCommitter;
import net.dornerex.veiled.map.persistence.MapSaveRequest;
import net.dornerex.veiled.map.persistence.MapSaveTransaction;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.map.publication.PublicationOutcome;
import net.dornerex.veiled.map.publication.PublicationProgress;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.server.diagnostic.FailureCauses;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class EditorCheckpointPublication {

    /**
     * Compared against the server tick count with modulo, so checkpoints run on ticks 6000, 12000
     * and so on; at the standard 20 ticks per second that is every five minutes.
     */
    private static final long DRAFT_CHECKPOINT_INTERVAL_TICKS = 6_000L;

    /**
     * Identifies the document and world state at which an automatic checkpoint failed to start;
     * equal records mean nothing has changed since the last warning.
     */
    private record CheckpointFingerprint(long documentRevision, long worldRevision) {
    }

    private final MinecraftServer server;
    private final MapAdministrationService maps;
    private final MapRepository repository;
    private final EditorInspectionWorlds worlds;
    private final MapRevisionCommitter revisionCommitter;
    private final EditorRuntimeRegistry runtimes;
    private final PanoramaStore panoramas;
    private final EditorRuntimeCleanup cleanup;
    /**
     * Invoked after a successful save that asked to exit, to take the editor out of the workspace.
     */
    private final Consumer<ServerPlayer> cancel;

    /**
     * In-flight saves keyed by workspace id, so each workspace has at most one; entries are
     * removed with remove(id, save) so that a newer save under the same id is never dropped.
     */
    private final Map<UUID, PendingMapSave> pendingSaves = new HashMap<>();
    /**
     * Saves whose publication outcome needs reconciliation, keyed by map id; while an entry
     * exists, new saves and automatic checkpoints for that map are refused until recover or
     * shutdown removes it.
     */
    private final Map<String, PendingMapSave> recoverySaves = new HashMap<>();
    /**
     * Running reconciliations keyed by workspace id; tick skips their workspaces, and shutdown
     * waits on their futures.
     */
    private final Map<UUID, CompletableFuture<Void>> pendingRecoveries = new HashMap<>();
    /**
     * Last fingerprint at which an automatic checkpoint was refused per workspace; removed once a
     * checkpoint for that workspace completes without failure.
     */
    private final Map<UUID, CheckpointFingerprint> blockedCheckpoints = new HashMap<>();

    EditorCheckpointPublication(MinecraftServer server, MapAdministrationService maps, MapRepository repository,
                                EditorInspectionWorlds worlds, MapRevisionCommitter revisionCommitter,
                                EditorRuntimeRegistry runtimes, PanoramaStore panoramas,
                                EditorRuntimeCleanup cleanup, Consumer<ServerPlayer> cancel) {
        this.server = server;
        this.maps = maps;
        this.repository = repository;
        this.worlds = worlds;
        this.revisionCommitter = revisionCommitter;
        this.runtimes = runtimes;
        this.panoramas = panoramas;
        this.cleanup = cleanup;
        this.cancel = cancel;
    }

    /**
     * Counts only saves and reconciliations still running; a save merely retained in recoverySaves
     * does not make this true.
     */
    public boolean hasPendingSave(UUID editor) {
        MapEditorWorkspace workspace = maps.workspaceFor(editor);
        return workspace != null && (pendingSaves.containsKey(workspace.id())
                || pendingRecoveries.containsKey(workspace.id()));
    }

    /**
     * Builds one line per pending save. Progress is looked up with the same publication key used
     * to start compilation, and "finishing" is shown when none is reported. Elapsed time converts
     * nanoseconds to milliseconds, e.g. 2_500_000_000 ns shows as 2500.
     */
    public List<String> saveDiagnostics() {
        return pendingSaves.values().stream().map(save -> {
            MapSaveRequest request = save.request;
            AcousticCompilationKey key = AcousticCompilationKey.publication(save.runtime.runtimeId(),
                    request.documentRevision(), request.worldRevision());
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
     * Runs once per server tick: starts the periodic checkpoint pass, then mirrors compilation
     * progress into each workspace's save stage and enforces stage timeouts.
     */
    void tick() {
        if (server.getTickCount() % DRAFT_CHECKPOINT_INTERVAL_TICKS == 0L) {
            checkpointDirtyWorkspaces();
        }
        // Iterates a copy because progress publishing and stage changes may alter pendingSaves
        // while the loop runs.
        for (PendingMapSave save : List.copyOf(pendingSaves.values())) {
            // Drafts and metadata-only saves hold an already completed future, so only running
            // acoustic compilations are polled.
            if (save.compilation == null || save.compilation.isDone()) {
                continue;
            }
            MapEditorWorkspace workspace = maps.workspace(save.request.workspaceId());
            AcousticCompilationKey key = AcousticCompilationKey.publication(
                    save.runtime.runtimeId(), save.request.documentRevision(), save.request.worldRevision());
            worlds.editorAcousticProgress(key).ifPresent(progress -> {
                // Rooms being built maps to the COMPILING progress phase; every other preparation
                // stage reports CAPTURING.
                progress(workspace, save, progress.stage() == MatchPreparationStage.BUILDING_ROOMS
                        ? EditorSaveProgress.Phase.COMPILING : EditorSaveProgress.Phase.CAPTURING);
                var stage = switch (progress.stage()) {
                    case LOADING_CHUNKS -> EditorSaveState.PREPARING;
                    case BUILDING_ROOMS -> EditorSaveState.COMPILING;
                    default -> EditorSaveState.CAPTURING;
                };
                workspace.saveStage(stage);
            });
            // The limit depends on the current stage and is measured from the time that stage
            // began. For example, an acoustic limit of 60000 ms becomes 60_000_000_000 ns before
            // the comparison.
            long timeoutMillis = workspace.saveState() == EditorSaveState.PREPARING
                    ? worlds.preparationTimeouts().chunkLoadMillis()
                    : worlds.preparationTimeouts().acousticMillis();
            // The flag makes cancellation happen once; the server-thread stage after compilation
            // then fails with a timeout error whatever the compilation produced.
            if (!save.timedOut
                    && workspace.saveStageElapsedNanos() > TimeUnit.MILLISECONDS.toNanos(timeoutMillis)) {
                save.timedOut = true;
                worlds.cancelPreparation(save.runtime);
            }
        }
    }

    /**
     * Starts an automatic draft save for every ready, dirty workspace that has an editor present
     * in its runtime's level and no save, reconciliation or retained publication.
     */
    private void checkpointDirtyWorkspaces() {
        var checked = new HashSet<UUID>();
        for (RuntimeMap runtime : runtimes.snapshot().values()) {
            UUID workspaceId = runtimes.workspaceId(runtime);
            // Several runtimes can map to one workspace, so the checked set limits each workspace
            // to one attempt per pass.
            if (!checked.add(workspaceId) || pendingSaves.containsKey(workspaceId)
                    || pendingRecoveries.containsKey(workspaceId)) {
                continue;
            }
            MapEditorWorkspace workspace;
            // A runtime whose workspace can no longer be looked up is skipped rather than ending
            // the pass.
            try {
                workspace = maps.workspace(workspaceId);
            } catch (RuntimeException missing) {
                continue;
            }
            if (workspace.state() != MapEditorWorkspace.State.READY
                    || recoverySaves.containsKey(workspace.mapId())) {
                continue;
            }
            // The save is attributed to the first participant who is online and standing in this
            // runtime's level; a workspace with no such player is not checkpointed.
            ServerPlayer participant = workspace.participants().stream()
                    .map(session -> server.getPlayerList().getPlayer(session.administrator()))
                    .filter(Objects::nonNull)
                    .filter(player -> player.level() == runtime.level())
                    .findFirst()
                    .orElse(null);
            if (participant == null) {
                continue;
            }
            MapEditorStatus status = maps.status(participant.getUUID());
            if (status == null || !status.dirty()) {
                continue;
            }
            try {
                // Only synchronous refusals from prepareDraftSave or beginSave reach the catch
                // below; a failure of the returned future just leaves any blocked fingerprint in
                // place.
                MapDefinition definition = maps.prepareDraftSave(participant);
                beginSave(participant, definition, MapSaveTransaction.SaveKind.DRAFT, false, true)
                        .whenComplete((ignored, failure) -> {
                            if (failure == null) {
                                blockedCheckpoints.remove(workspaceId);
                            }
                        });
            } catch (RuntimeException failure) {
                // Warn only once per unchanged document/world state.
                var fingerprint = new CheckpointFingerprint(status.draftRevision(), runtimes.worldRevision(runtime));
                // put returns the previous fingerprint, so the warning fires on the first refusal
                // or after a change. For example, a refusal at (4, 9) logs, a second one at (4, 9)
                // is silent, and one at (5, 9) logs again.
                if (!fingerprint.equals(blockedCheckpoints.put(workspaceId, fingerprint))) {
                    Veiled.LOGGER.warn("Automatic draft checkpoint was blocked for map {}", workspace.mapId(), failure);
                }
            }
        }
    }

    /**
     * Prepares the definition and publishes it with exit; the returned future is not awaited here.
     */
    public void save(ServerPlayer editor) {
        saveAndExitPrepared(editor, maps.prepareSave(editor));
    }

    /**
     * Publishes and keeps the editor in the workspace.
     */
    public CompletableFuture<Void> checkpoint(ServerPlayer editor, MapDefinition definition) {
        return beginSave(editor, definition, MapSaveTransaction.SaveKind.PUBLISHED, false, false);
    }

    /**
     * Saves a draft and keeps the editor in the workspace.
     */
    public CompletableFuture<Void> checkpointDraft(ServerPlayer editor, MapDefinition definition) {
        return beginSave(editor, definition, MapSaveTransaction.SaveKind.DRAFT, false, false);
    }

    /**
     * Saves a draft and then exits the editor if the save succeeds.
     */
    public CompletableFuture<Void> checkpointDraftAndExit(ServerPlayer editor, MapDefinition definition) {
        return beginSave(editor, definition, MapSaveTransaction.SaveKind.DRAFT, true, false);
    }

    /**
     * Publishes and then exits the editor if the save succeeds.
     */
    public CompletableFuture<Void> saveAndExitPrepared(ServerPlayer editor, MapDefinition definition) {
        return beginSave(editor, definition, MapSaveTransaction.SaveKind.PUBLISHED, true, false);
    }

    /**
     * Timestamps are taken before any checks so the recorded publication time includes setup.
     * Refuses to start while the map has a retained publication awaiting reconciliation.
     */
    private CompletableFuture<Void> beginSave(ServerPlayer editor, MapDefinition proposed,
                                              MapSaveTransaction.SaveKind kind, boolean exitAfterSave,
                                              boolean automatic) {
        long publicationStarted = System.nanoTime();
        long publicationUnixMillis = System.currentTimeMillis();
        MapEditorWorkspace workspace = maps.workspaceFor(editor.getUUID());
        workspace.requireEditable();
        if (recoverySaves.containsKey(workspace.mapId())) {
            throw VeiledOperationException.translated(
                    "error.veiled.map.publication_reconciliation_required");
        }
        // The guard is closed here only if setup throws; otherwise the final stage in
        // beginGuardedSave owns closing it.
        EditorSaveGuard guard = EditorSaveGuard.acquire(workspace.runtime());
        try {
            // Marks the workspace as saving; every path out of beginGuardedSave pairs this with
            // endSave.
            workspace.beginSave();
            return beginGuardedSave(editor, proposed, kind, exitAfterSave, automatic,
                    publicationStarted, publicationUnixMillis, workspace, guard);
        } catch (RuntimeException | Error failure) {
            guard.close();
            throw failure;
        }
    }

    /**
     * Decides whether a save can reuse existing artifacts, registers the PendingMapSave and builds
     * the asynchronous chain. Synchronous failures undo the registration and end the save before
     * rethrowing.
     */
    private CompletableFuture<Void> beginGuardedSave(ServerPlayer editor, MapDefinition proposed,
                                                     MapSaveTransaction.SaveKind kind,
                                                     boolean exitAfterSave, boolean automatic,
                                                     long publicationStarted,
                                                     long publicationUnixMillis,
                                                     MapEditorWorkspace workspace,
                                                     EditorSaveGuard guard) {
        try {
            maps.publishWorkspaceChanged(workspace);
            UUID id = workspace.id();
            RuntimeMap runtime = workspace.runtime();
            MapEditorStatus status = maps.status(editor.getUUID());
            long worldRevision = runtimes.worldRevision(runtime);
            // previous is the editable copy of the map and published is the published copy; either
            // may be null.
            MapDefinition previous = repository.getEditable(proposed.id());
            MapDefinition published = repository.get(proposed.id());
            // Geometry and world are unchanged, so the existing artifacts can be reused.
            boolean metadataOnly = workspace.document().persisted()
                    && previous != null
                    && previous.revision() == workspace.document().baseMapRevision()
                    && proposed.revision() > previous.revision()
                    && !workspace.hasWorldChanges(worldRevision)
                    && proposed.sameGeometryAs(previous)
                    && (kind == MapSaveTransaction.SaveKind.DRAFT
                    || (published != null
                    && previous.artifactRevision() == published.artifactRevision()
                    && proposed.sameGeometryAs(published)
                    && worlds.hasCompiledAcoustics(published)
                    && revisionCommitter.hasCurrentNavigation(published)));
            // A metadata-only save keeps the previous artifact revision, and any other save takes
            // the new revision. For example, with previous revision 7 at artifact 5 and proposed
            // revision 8, metadata-only keeps 5, otherwise 8. For publications, reuse also needs
            // the published copy on the same artifact and geometry, with compiled acoustics and
            // current navigation.
            MapDefinition definition = proposed.withArtifactRevision(metadataOnly
                    ? previous.artifactRevision()
                    : proposed.revision());
            // The draft and world revisions captured here are the baseline that
            // requireSaveStillCurrent compares against later.
            MapSaveRequest request = new MapSaveRequest(id, editor.getUUID(), status.draftRevision(),
                    worldRevision, definition, kind, exitAfterSave);
            PendingMapSave save = new PendingMapSave(request, runtime);
            // The snapshot is taken before any asynchronous work, so the checkpoint is
            // acknowledged against the state that was actually saved.
            save.savedState = workspace.document().snapshot();
            // Registered before progress starts, because progress is published only while this
            // save is the workspace's entry.
            pendingSaves.put(id, save);
            workspace.beginProgress(save.operation,
                    kind == MapSaveTransaction.SaveKind.DRAFT ? EditorSaveProgress.Purpose.DRAFT
                            : EditorSaveProgress.Purpose.PUBLISH,
                    automatic ? EditorSaveProgress.Origin.AUTOMATIC_CHECKPOINT : EditorSaveProgress.Origin.USER);
            maps.publishProgress(workspace);
            try {
                // Metadata-only saves have nothing to capture or compile, so they start directly
                // at COMMITTING.
                workspace.saveStage(metadataOnly ? EditorSaveState.COMMITTING : EditorSaveState.CAPTURING);
                if (!metadataOnly && kind == MapSaveTransaction.SaveKind.PUBLISHED) {
                    progress(workspace, save, EditorSaveProgress.Phase.CAPTURING);
                }
                // Only non-metadata publications compile acoustics; drafts and metadata-only saves
                // carry a completed future with a null topology.
                save.compilation = metadataOnly || kind == MapSaveTransaction.SaveKind.DRAFT
                        ? CompletableFuture.completedFuture(null)
                        : worlds.compileEditorAcoustics(runtime, definition,
                        AcousticCompilationKey.publication(runtime.runtimeId(),
                                status.draftRevision(), worldRevision));
                // Runs on the server thread. The timeout flag takes precedence over whatever
                // compilation returned, and any other failure is rewrapped so later stages skip to
                // the final handler.
                save.result = save.compilation.handleAsync((topology, failure) -> {
                            if (save.timedOut) {
                                throw VeiledOperationException.translated(
                                        "error.veiled.map.acoustic_compilation_timeout");
                            }
                            if (failure != null) {
                                throw new CompletionException(failure);
                            }
                            return topology;
                        }, server)
                        .thenComposeAsync(topology -> {
                            progress(workspace, save, EditorSaveProgress.Phase.VALIDATING_MEDIA);
                            // Validation runs as artifact work. A definition with a panorama needs
                            // its content digest present in the store, and a missing store fails
                            // with IOException; the topology passes through unchanged.
                            return worlds.submitArtifact(PerformanceStage.DEFERRED_CLEANUP, () -> {
                                if (definition.panorama() != null) {
                                    if (panoramas == null) {
                                        throw new IOException("Panorama storage is unavailable");
                                    }
                                    panoramas.require(definition.panorama().contentDigest());
                                }
                                return topology;
                            });
                        }, server)
                        .thenComposeAsync(topology -> {
                            // A save that was replaced or removed stops here. The currency check
                            // then rejects the save if the document or world moved on during
                            // compilation.
                            if (pendingSaves.get(id) != save) {
                                throw VeiledOperationException.translated("error.veiled.map.save_cancelled");
                            }
                            requireSaveStillCurrent(request);
                            // Compilation success is recorded only when a compilation actually
                            // ran.
                            if (kind == MapSaveTransaction.SaveKind.PUBLISHED && !metadataOnly) {
                                workspace.recordCompilationSuccess(request.documentRevision(),
                                        request.worldRevision(), topology.navigation() != null);
                            }
                            if (!metadataOnly) {
                                workspace.saveStage(EditorSaveState.FLUSHING);
                            }
                            // The committer receives three callbacks: one sets COMMITTING,
                            // rechecks currency and reports progress; one persists the definition
                            // (as a draft for draft saves); and one acknowledges the receipt with
                            // the saved snapshot and world revision.
                            MapRevisionCommitter.MetadataCommit commit = new MapRevisionCommitter.MetadataCommit(
                                    () -> {
                                        workspace.saveStage(EditorSaveState.COMMITTING);
                                        requireSaveStillCurrent(request);
                                        progress(workspace, save, EditorSaveProgress.Phase.COMMITTING);
                                    },
                                    () -> repository.persistDefinition(
                                            definition, kind == MapSaveTransaction.SaveKind.DRAFT),
                                    receipt -> maps.acknowledgeCheckpoint(
                                            workspace.id(), receipt, save.savedState, request.worldRevision()));
                            PublicationProgress port = phase -> progress(workspace, save, phase);
                            // Chooses the commit path: metadata only, full publication with the
                            // compiled topology, or full draft.
                            CompletableFuture<PublicationOutcome> result = metadataOnly ? revisionCommitter
                                    .commitMetadataAsync(definition, kind, commit, port) : kind
                                    == MapSaveTransaction.SaveKind.PUBLISHED
                                    ? revisionCommitter.commitPublishedAsync(
                                    runtime, definition, topology, commit, port)
                                    : revisionCommitter.commitDraftAsync(
                                    runtime, definition, commit, port);
                            if (!metadataOnly) {
                                workspace.saveStage(EditorSaveState.COPYING);
                            }
                            // The outcome is stored and shown before requireComplete can throw, so
                            // the final stage can still classify an incomplete commit.
                            return result.thenAcceptAsync(outcome -> {
                                save.outcome = outcome;
                                workspace.finishProgress(save.operation, outcome);
                                maps.publishProgress(workspace);
                                MapRevisionCommitter.requireComplete(outcome);
                            }, server);
                        }, server);
                // Created during setup, so the recorded identity belongs to the operation that
                // started the save.
                var publicationIdentity = ObservedOperationIdentity.root();
                // Final stage; it runs on success and failure alike and owns cleanup of the
                // pending entry, progress, save state and guard.
                save.result = save.result.whenCompleteAsync((ignored, failure) -> {
                    try {
                        // Metrics are recorded only for publications. The unwrapped cause is
                        // classified as COMPLETED, CANCELLED, TIMED_OUT or FAILED, in that order
                        // of checks.
                        if (kind == MapSaveTransaction.SaveKind.PUBLISHED) {
                            if (failure != null) {
                                Throwable unwrapped = FailureCauses.unwrap(failure);
                                if (unwrapped instanceof MapCompilationException compilationIssue) {
                                    workspace.recordCompilationIssues(request.documentRevision(),
                                            request.worldRevision(), compilationIssue);
                                }
                            }
                            long elapsed = System.nanoTime() - publicationStarted;
                            PerformanceRegistry.shared.recordWall(PerformanceStage.MAP_PUBLICATION, elapsed);
                            var cause = FailureCauses.unwrap(failure);
                            var outcome = cause == null ? StartupOutcome.COMPLETED
                                    : cause instanceof CancellationException ? StartupOutcome.CANCELLED
                                    : cause instanceof TimeoutException ? StartupOutcome.TIMED_OUT
                                    : StartupOutcome.FAILED;
                            PerformanceRegistry.shared.publicationFinished(definition.id(),
                                    definition.revision(), publicationUnixMillis, elapsed, publicationIdentity,
                                    outcome);
                        }
                        // Removes the entry only if it still refers to this save.
                        pendingSaves.remove(id, save);
                        // Unfinished publications are kept until an editor reconciles them.
                        if (save.outcome instanceof PublicationOutcome.Unresolved
                                || save.outcome instanceof PublicationOutcome.Committed committed
                                && committed.finalization() == PublicationOutcome.Finalization.RECOVERY_REQUIRED
                                || save.outcome instanceof PublicationOutcome.NotCommitted rejected
                                && rejected.finalization()
                                == PublicationOutcome.Finalization.RECOVERY_REQUIRED) {
                            // The current progress is kept so restoreRecovery can show it again on
                            // a later workspace for the same map.
                            save.retainedProgress = workspace.progress();
                            recoverySaves.put(workspace.mapId(), save);
                        }
                        // A failure that never produced a commit outcome is turned into a
                        // NotCommitted outcome so the progress display ends.
                        if (save.outcome == null && failure != null) {
                            finishFailedProgress(workspace, save, definition, failure);
                        }
                        if (failure != null) {
                            workspace.saveStage(EditorSaveState.FAILED);
                        }
                        // endSave runs before the guard is released, and the finally block
                        // releases the guard even if endSave throws.
                        try {
                            workspace.endSave();
                        } finally {
                            guard.close();
                        }
                        maps.publishWorkspaceChanged(workspace);
                        // With nobody left in the workspace, it is forgotten unless a retained
                        // publication still refers to its map, and runtime cleanup is deferred in
                        // both cases.
                        if (workspace.participants().isEmpty()) {
                            if (!recoverySaves.containsKey(workspace.mapId())) {
                                maps.forgetIdleWorkspace(workspace);
                            }
                            cleanup.defer(runtime);
                            return;
                        }
                        MapEditorStatus attachment = maps.status(editor.getUUID());
                        // Exits only after success, and only if the player is still attached under
                        // the same session and the online player object is the same one that
                        // requested the save.
                        if (failure == null && exitAfterSave && attachment != null
                                && attachment.sessionId().equals(status.sessionId())
                                && server.getPlayerList().getPlayer(editor.getUUID()) == editor) {
                            try {
                                cancel.accept(editor);
                            } catch (RuntimeException cleanup) {
                                VeiledOperationException committed = VeiledOperationException.translated(
                                        "error.veiled.map.checkpoint_committed_cleanup_failed");
                                committed.addSuppressed(cleanup);
                                throw committed;
                            }
                        }
                    } finally {
                        guard.close();
                    }
                }, server);
                // Callers get a copy, so completing or cancelling their future leaves the internal
                // result, which shutdown waits on, untouched.
                return save.result.copy();
            } catch (RuntimeException failure) {
                pendingSaves.remove(id, save);
                finishFailedProgress(workspace, save, definition, failure);
                if (FailureCauses.unwrap(failure) instanceof MapCompilationException compilation) {
                    workspace.recordCompilationIssues(request.documentRevision(),
                            request.worldRevision(), compilation);
                }
                throw failure;
            }
        } catch (RuntimeException | Error failure) {
            workspace.endSave();
            maps.publishWorkspaceChanged(workspace);
            throw failure;
        }
    }

    /**
     * Puts a retained publication's progress back onto the given workspace and republishes it;
     * does nothing if the map has no retained publication.
     */
    void restoreRecovery(MapEditorWorkspace workspace) {
        PendingMapSave save = recoverySaves.get(workspace.mapId());
        if (save == null) {
            return;
        }
        workspace.restoreProgress(save.retainedProgress);
        maps.publishProgress(workspace);
        maps.publishWorkspaceChanged(workspace);
    }

    /**
     * Reconciles the retained publication for the editor's map, using the stored definition and
     * outcome, and turns the committer's evidence into a final Committed or NotCommitted outcome.
     */
    public CompletableFuture<Void> recover(ServerPlayer editor) {
        MapEditorWorkspace workspace = maps.workspaceFor(editor.getUUID());
        workspace.requireEditable();
        PendingMapSave save = recoverySaves.get(workspace.mapId());
        if (save == null) {
            throw VeiledOperationException.translated("error.veiled.map.publication_reconciliation_required");
        }
        workspace.beginSave();
        try {
            maps.publishWorkspaceChanged(workspace);
            CompletableFuture<Void> result = this.revisionCommitter.recover(save.request.definition(), save.outcome)
                    .thenAcceptAsync(evidence -> {
                        PublicationOutcome outcome;
                        if (evidence.receipt() != null) {
                            // The saved world revision applies only when the current workspace is
                            // the one that started the save; any other workspace acknowledges with
                            // -1.
                            maps.acknowledgeCheckpoint(workspace.id(), evidence.receipt(),
                                    save.savedState, workspace.id().equals(save.request.workspaceId())
                                            ? save.request.worldRevision() : -1L);
                            outcome = new PublicationOutcome.Committed(evidence.receipt(),
                                    PublicationOutcome.Finalization.COMPLETE,
                                    save.outcome instanceof PublicationOutcome.Committed committed
                                            ? committed.diagnostics() : List.of());
                        } else {
                            // The original failure is kept when the retained outcome was already
                            // NotCommitted; otherwise a generic failure explains that nothing was
                            // committed.
                            outcome = new PublicationOutcome.NotCommitted(
                                    save.request.definition(), PublicationOutcome.Finalization.COMPLETE,
                                    save.outcome instanceof PublicationOutcome.NotCommitted rejected
                                            ? rejected.failure()
                                            : new IllegalStateException("Publication was not committed"));
                        }
                        workspace.finishProgress(save.operation, outcome);
                        maps.publishProgress(workspace);
                        // Cleared only on success; if reconciliation fails, the save stays
                        // retained and can be retried.
                        recoverySaves.remove(workspace.mapId(), save);
                    }, server).whenCompleteAsync((ignored, failure) -> {
                        pendingRecoveries.remove(workspace.id());
                        workspace.endSave();
                        maps.publishWorkspaceChanged(workspace);
                        if (workspace.participants().isEmpty()) {
                            if (!recoverySaves.containsKey(workspace.mapId())) {
                                maps.forgetIdleWorkspace(workspace);
                            }
                            cleanup.defer(workspace.runtime());
                        }
                    }, server);
            // If the chain has already finished, its own removal may have run before this put, so
            // the entry is removed again to avoid a stale one.
            pendingRecoveries.put(workspace.id(), result);
            if (result.isDone()) {
                pendingRecoveries.remove(workspace.id(), result);
            }
            return result.copy();
        } catch (RuntimeException | Error failure) {
            workspace.endSave();
            maps.publishWorkspaceChanged(workspace);
            throw failure;
        }
    }

    /**
     * Ends progress with a NotCommitted outcome marked complete, for failures that produced no
     * commit outcome.
     */
    private void finishFailedProgress(MapEditorWorkspace workspace, PendingMapSave save,
                                      MapDefinition definition, Throwable failure) {
        workspace.finishProgress(save.operation, new PublicationOutcome.NotCommitted(
                definition, PublicationOutcome.Finalization.COMPLETE, failure));
        maps.publishProgress(workspace);
    }

    /**
     * Publishes only while this save is still the workspace's pending entry and the workspace
     * accepts the phase change.
     */
    private void progress(MapEditorWorkspace workspace, PendingMapSave save, EditorSaveProgress.Phase phase) {
        if (pendingSaves.get(workspace.id()) == save
                && workspace.progressPhase(save.operation, phase)) {
            maps.publishProgress(workspace);
        }
    }

    /**
     * Throws a save-again error when either the draft revision or the runtime's world revision
     * differs from the values captured at request time.
     */
    private void requireSaveStillCurrent(MapSaveRequest request) {
        MapEditorWorkspace workspace = maps.workspace(request.workspaceId());
        if (workspace.document().draftRevision() != request.documentRevision()) {
            throw VeiledOperationException.translated("error.veiled.map.definition_changed_save_again");
        }
        if (runtimes.worldRevision(workspace.runtime()) != request.worldRevision()) {
            throw VeiledOperationException.translated("error.veiled.map.blocks_changed_save_again");
        }
    }

    /**
     * First starts checkpoints for dirty workspaces so they are included in the snapshot, then
     * cancels running compilations and waits for every snapshotted save and recovery. It returns
     * false if the deadline passes first. Only after that does it defer cleanup of retained
     * runtimes and drop the retained publications.
     */
    boolean shutdown(ShutdownDeadline deadline) {
        checkpointDirtyWorkspaces();
        List<CompletableFuture<Void>> recoveries = List.copyOf(pendingRecoveries.values());
        List<PendingMapSave> saves = List.copyOf(pendingSaves.values());
        for (PendingMapSave save : saves) {
            if (save.compilation != null && !save.compilation.isDone()) {
                worlds.cancelPreparation(save.runtime);
            }
        }
        if (!deadline.await(server, () -> recoveries.stream().allMatch(CompletableFuture::isDone)
                && saves.stream().allMatch(save -> save.result.isDone()))) {
            return false;
        }
        for (PendingMapSave save : recoverySaves.values()) {
            cleanup.defer(save.runtime);
        }
        recoverySaves.clear();
        return true;
    }

    /**
     * True while the runtime belongs to a pending save, a retained publication or a running
     * reconciliation.
     */
    boolean saving(RuntimeMap runtime) {
        return pendingSaves.values().stream().anyMatch(save -> save.runtime == runtime)
                || recoverySaves.values().stream().anyMatch(save -> save.runtime == runtime)
                || pendingRecoveries.keySet().stream().anyMatch(id -> maps.workspace(id).runtime() == runtime);
    }

    /**
     * Mutable per-save state shared by the asynchronous stages; the random operation id ties
     * progress updates to this save.
     */
    private static final class PendingMapSave {
        final MapSaveRequest request;
        final RuntimeMap runtime;
        /**
         * Null until beginGuardedSave assigns it; tick and shutdown treat null as nothing to wait
         * for or cancel.
         */
        CompletableFuture<AcousticTopology> compilation;
        CompletableFuture<Void> result;
        final UUID operation = UUID.randomUUID();
        /**
         * Set only when a commit produced an outcome; it decides whether the save is retained for
         * reconciliation.
         */
        PublicationOutcome outcome;
        boolean timedOut;
        MapDraftState savedState;
        EditorSaveProgress retainedProgress;

        PendingMapSave(MapSaveRequest request, RuntimeMap runtime) {
            this.request = request;
            this.runtime = runtime;
        }
    }
}
