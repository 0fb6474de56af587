/*
 * Decides whether map administration actions may run and then hands them on: opening, creating,
 * importing, cloning, forking, saving, exiting and deleting map editors and maps. Most operations
 * first check preconditions through the context guards and the editing and storage ports. Failed
 * checks throw VeiledOperationException or a plain runtime exception before any work is handed to
 * the editor world controller or storage. Saves of the map selected in the waiting configuration
 * re-resolve game settings beforehand and notify listeners afterwards only if the stored revision
 * matches. Deletion runs as staged storage tasks under one reservation, with recovery on failure
 * and the reservation closed at the end.
 */
package net.dornerex.veiled.server;

import java.nio.file.Path;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigEditor;
import net.dornerex.veiled.config.model.GameConfigResolver;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingKey;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.persistence.MapDefinitionMigration;
import net.dornerex.veiled.map.persistence.MapDeletionTransaction;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

public final class MapOperationsCoordinator {
    /**
     * The single bundle of storage, editing and context ports that every check and operation reads
     * through; the coordinator keeps no other state.
     */
    private final MapOperationsPorts.Ports ports;

    MapOperationsCoordinator(MapOperationsPorts.Ports ports) {
        this.ports = ports;
    }

    /**
     * A map world is usable only when it is not a legacy world reference and its template state is
     * AVAILABLE. The legacy check comes first, so templateState is never asked about legacy maps.
     */
    boolean hasUsableMapWorld(MapDefinition map) {
        return !MapDefinitionMigration.isLegacyWorldReference(map)
                && ports.storage().worlds().templateState(map)
                == WorldState.AVAILABLE;
    }

    /**
     * Unlike hasUsableMapWorld, this also rejects hosted contexts and null maps, and checks the
     * EDIT purpose. The null check comes before the migration call, so a null map yields false
     * instead of reaching it.
     */
    public boolean canOpenMapEditor(MapDefinition map) {
        return !ports.context().hosted()
                && map != null
                && !MapDefinitionMigration.isLegacyWorldReference(map)
                && ports.storage().worlds().templateState(map, WorldPurpose.EDIT) == WorldState.AVAILABLE;
    }

    boolean hasDeferredMapCleanup() {
        return ports.editing().worlds().hasDeferredCleanup();
    }

    /**
     * Wraps the one change in an immutable one-entry map and follows the same draft and validation
     * path as applyMapGameDefaults.
     */
    public void setMapGameDefault(ServerPlayer admin, GameSettingKey key, String raw) {
        applyMapGameDefaults(admin, java.util.Map.of(key, raw));
    }

    /**
     * Looks the setting up by its string id through GameSettingCatalog.require and applies the raw
     * value to the draft's current defaults.
     */
    public void setMapGameDefault(ServerPlayer admin, String id, String raw) {
        var draft = ports.editing().maps().draft(admin.getUUID());

        // A missing draft means this player has no editor session, so nothing is changed.
        if (draft == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }

        var definition = GameSettingCatalog.require(id);
        var updated = definition.set(draft.gameDefaults(), raw);
        applyValidatedMapDefaults(admin, draft, updated);
    }

    void applyMapGameDefaults(ServerPlayer admin, java.util.Map<GameSettingKey, String> changes) {
        var draft = ports.editing().maps().draft(admin.getUUID());

        if (draft == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }

        // All changes are applied together, so validation below sees their combined result rather
        // than each key on its own.
        var updated = GameConfigEditor.apply(draft.gameDefaults(), changes);
        applyValidatedMapDefaults(admin, draft, updated);
    }

    /**
     * Validation runs only when the draft's map is the one selected in the waiting configuration.
     * The updated defaults are first resolved with that configuration's overrides, so the check
     * sees what the next game would use. If validation throws, setGameDefaults is never reached
     * and the draft keeps its old defaults; drafts of other maps are stored without validation.
     */
    private void applyValidatedMapDefaults(ServerPlayer admin, MapDraft draft, GameConfig updated) {
        if (draft.id().equals(ports.context().configuration().waitingConfig().mapId())) {
            GameConfigValidator.validate(GameConfigResolver
                    .resolve(updated, ports.context().configuration().waitingConfig().gameOverrides()));
        }

        ports.editing().maps().setGameDefaults(admin, updated);
    }

    /**
     * The editable guard runs first, then the preview check, and only then does the controller
     * open the world, so a player watching a preview must leave it first.
     */
    public void openMapEditor(ServerPlayer editor, String mapId) {
        ports.context().requireEditable();
        requireNoMapPreview(editor);
        ports.editing().worlds().open(editor, mapId);
    }

    public void migrateLegacyMap(ServerPlayer administrator, String mapId) {
        requireMapMigrationAvailable();
        ports.editing().worlds().migrateLegacy(administrator, mapId);
    }

    /**
     * Migration needs an editable, waiting context and nothing touching map worlds: no editor
     * sessions, pending preparation or registered runtimes, and no active, pending or deferred
     * preview.
     */
    void requireMapMigrationAvailable() {
        ports.context().requireEditable();
        ports.context().requireWaiting();

        if (ports.editing().maps().hasActiveSessions()
                || ports.editing().worlds().hasPendingPreparation()
                || ports.editing().worlds().hasRegisteredRuntimes()
                || !ports.editing().previews().mapPreviews.isEmpty()
                || !ports.editing().previews().pendingPreviews.isEmpty()
                || !ports.editing().previews().deferredPreviewCleanup.isEmpty()) {
            throw VeiledOperationException.translated("error.veiled.map.close_editors_before_migration");
        }
    }

    void requireNoMapPreview(ServerPlayer editor) {
        if (ports.editing().previews().hasMapPreview(editor.getUUID())) {
            throw VeiledOperationException.translated("error.veiled.map.exit_preview_first");
        }
    }

    /**
     * New-map flows share one order: refuse while previewing, make sure the id is free, then let
     * the controller build the world.
     */
    public void createMapEditor(ServerPlayer editor, String mapId, double radius) {
        requireNoMapPreview(editor);
        requireUnusedMapId(mapId);
        ports.editing().worlds().create(editor, mapId, radius);
    }

    public void importMapEditor(ServerPlayer editor, String mapId, String directory, double radius) {
        requireNoMapPreview(editor);
        var path = Path.of(directory);

        // The directory must be relative and, once normalized, must not start with "..". For
        // example, "worlds/arena" passes, while "../other/world" and "/srv/world" are refused. The
        // overworld dimension of that directory is used as the source.
        if (path.isAbsolute() || path.normalize().startsWith("..")) {
            throw new IllegalArgumentException("Use a world directory inside the server folder");
        }

        requireUnusedMapId(mapId);
        ports.editing().worlds().create(
                editor,
                mapId,
                radius,
                new WorldSource.Directory(path, "minecraft:overworld")
        );
    }

    public void cloneMapEditor(ServerPlayer editor, String mapId, String dimension, double radius) {
        requireNoMapPreview(editor);
        requireUnusedMapId(mapId);
        // The dimension text is parsed into a level key, and creation is refused before any world
        // is made if the server has no loaded level for it.
        if (editor.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension))) == null) {
            throw VeiledOperationException.translated("error.veiled.world.level_unloaded", dimension);
        }
        ports.editing().worlds().create(editor, mapId, radius, new WorldSource.ExistingLevel(dimension));
    }

    /**
     * Only the target id is checked here; the source id goes straight to cloneMap.
     */
    public void forkMap(ServerPlayer editor, String sourceId, String targetId) {
        requireNoMapPreview(editor);
        requireUnusedMapId(targetId);
        ports.editing().worlds().cloneMap(editor, sourceId, targetId);
    }

    /**
     * An id counts as used while any storage still holds a trace of it. That includes template or
     * match-variant revision directories, acoustic or navigation revisions, an abandoned save
     * template, a pending save transaction, or a deletion transaction naming it as map id or
     * template id. An id therefore cannot be reused until its deletion finishes. The format check
     * runs before the editable guard.
     */
    void requireUnusedMapId(String id) {
        if (!MapIds.valid(id)) {
            throw VeiledOperationException.translated("error.veiled.map.id_invalid", id);
        }

        ports.context().requireEditable();

        var deletionPending = ports.storage().deletions().loadAll().stream()
                .anyMatch(transaction -> transaction.mapId().equals(id)
                        || transaction.templateId().equals(id));
        var savePending = ports.storage().saves().hasTransactionForTemplate(id);

        if (ports.storage().templates().hasRevisionDirectory(id)
                || ports.storage().templates().matchVariants().hasRevisionDirectory(id)
                || ports.storage().acoustics().hasRevisions(id)
                || ports.storage().acoustics().navigationArtifacts().hasRevisions(id)
                || ports.storage().saves().hasAbandonedTemplate(id)
                || deletionPending
                || savePending) {
            throw VeiledOperationException.translated("error.veiled.map.duplicate_id", id);
        }
    }

    public CompletableFuture<Void> recoverMapEditorSave(ServerPlayer editor) {
        return ports.editing().worlds().recoverCheckpoint(editor);
    }

    public CompletableFuture<Void> saveMapEditor(ServerPlayer editor) {
        return savePrepared(editor, ports.editing().worlds()::checkpoint);
    }

    /**
     * Draft saves bypass savePrepared, so no game settings are resolved and no change notification
     * is sent.
     */
    public CompletableFuture<Void> saveMapDraft(ServerPlayer editor) {
        return ports.editing().worlds()
                .checkpointDraft(editor, ports.editing().maps().prepareDraftSave(editor));
    }

    public CompletableFuture<Void> saveDraftAndExitMapEditor(ServerPlayer editor) {
        return ports.editing().worlds()
                .checkpointDraftAndExit(editor, ports.editing().maps().prepareDraftSave(editor));
    }

    /**
     * workspaceFor's requireEditable runs before the dirty check, and a dirty workspace blocks the
     * exit. cancelMapEditor below calls cancel without either check.
     */
    public void exitMapEditor(ServerPlayer editor) {
        var workspace = ports.editing().maps().workspaceFor(editor.getUUID());
        workspace.requireEditable();

        if (ports.editing().maps().status(editor.getUUID()).dirty()) {
            throw VeiledOperationException.translated("error.veiled.map.editor_unsaved_changes");
        }

        ports.editing().worlds().cancel(editor);
    }

    public CompletableFuture<Void> saveAndExitMapEditor(ServerPlayer editor) {
        return savePrepared(editor, ports.editing().worlds()::saveAndExitPrepared);
    }

    /**
     * prepareSave builds the definition to write. If it is a MATCH map that is currently selected,
     * resolveGameConfig runs first, so a throw there stops the save before the operation starts.
     * Once the operation finishes, successfully or not, listeners are notified only if storage now
     * holds this exact revision.
     */
    private CompletableFuture<Void> savePrepared(
            ServerPlayer editor,
            java.util.function.BiFunction<ServerPlayer, MapDefinition, CompletableFuture<Void>> operation
    ) {
        var definition = ports.editing().maps().prepareSave(editor);
        boolean selected = definition.kind() == MapKind.MATCH
                && definition.id().equals(ports.context().configuration().waitingConfig().mapId());

        if (selected) {
            ports.context().configuration().resolveGameConfig(
                    definition,
                    ports.context().configuration().waitingConfig().gameOverrides()
            );
        }

        return operation.apply(editor, definition)
                .whenComplete((ignored, failure) -> {
                    // The decision uses stored state rather than the failure argument. A future
                    // that failed after the write still notifies, and one that failed before the
                    // write does not.
                    if (selected && wasCommitted(definition)) {
                        ports.context().configuration().gameSettingsChanged();
                    }
                });
    }

    /**
     * Committed means the repository's current definition for this id has the same revision number
     * as the saved one; a missing map gives false.
     */
    boolean wasCommitted(MapDefinition definition) {
        var current = ports.storage().maps().get(definition.id());
        return current != null && current.revision() == definition.revision();
    }

    public void cancelMapEditor(ServerPlayer editor) {
        ports.editing().worlds().cancel(editor);
    }

    /**
     * Only allowed while waiting; it returns the count reported by retryDeferredCleanup.
     */
    public int cleanupMapRuntimes() {
        ports.context().requireWaiting();
        return ports.editing().worlds().retryDeferredCleanup();
    }

    /**
     * After recovery the continuation runs on the server executor and re-resolves the selected
     * map's settings. If the map is gone or its settings are invalid, it logs a warning instead of
     * failing, then always calls gameSettingsChanged. copy() gives callers a dependent future, so
     * completing it does not touch the internal chain.
     */
    public CompletableFuture<Void> reloadMaps() {
        ports.context().requireWaiting();

        if (!canReloadMaps()) {
            throw VeiledOperationException.translated("error.veiled.map.reload_blocked_while_editing");
        }

        return ports.storage().recovery().retryMapRecovery()
                .thenRunAsync(() -> {
                    var selectedId = ports.context().configuration().waitingConfig().mapId();

                    if (selectedId != null) {
                        var selected = ports.storage().maps().get(selectedId);

                        if (selected == null) {
                            Veiled.LOGGER.warn("Map '{}' remains selected but unavailable", selectedId);
                        } else {
                            try {
                                ports.context().configuration().resolveGameConfig(
                                        selected,
                                        ports.context().configuration().waitingConfig().gameOverrides()
                                );
                            } catch (RuntimeException failure) {
                                Veiled.LOGGER.warn(
                                        "Selected map '{}' has invalid settings",
                                        selectedId,
                                        failure
                                );
                            }
                        }
                    }

                    ports.context().configuration().gameSettingsChanged();
                }, ports.context().server())
                .copy();
    }

    /**
     * Uses the same session and preview conditions as migration, plus no busy storage operation
     * and no pending context cleanup. Deferred world cleanup does not block a reload, though it
     * does block deletion.
     */
    public boolean canReloadMaps() {
        return !ports.storage().operations().busy()
                && ports.context().waiting()
                && !ports.editing().maps().hasActiveSessions()
                && !ports.editing().worlds().hasPendingPreparation()
                && !ports.editing().worlds().hasRegisteredRuntimes()
                && ports.editing().previews().mapPreviews.isEmpty()
                && ports.editing().previews().pendingPreviews.isEmpty()
                && ports.editing().previews().deferredPreviewCleanup.isEmpty()
                && !ports.context().cleanupPending();
    }

    /**
     * Beyond the idle checks, at least one editable map must be deletable in principle: it must
     * not be the selected map and must not share its world template with another map. If the
     * selected map is the only editable one, this is false.
     */
    public boolean canDeleteMapNow() {
        return !ports.storage().operations().busy()
                && ports.context().waiting()
                && !ports.editing().maps().hasActiveSessions()
                && !ports.editing().worlds().hasPendingPreparation()
                && !ports.editing().worlds().hasRegisteredRuntimes()
                && !ports.editing().worlds().hasDeferredCleanup()
                && ports.editing().previews().mapPreviews.isEmpty()
                && ports.editing().previews().pendingPreviews.isEmpty()
                && ports.editing().previews().deferredPreviewCleanup.isEmpty()
                && !ports.context().cleanupPending()
                && ports.storage().maps().editableMaps().stream()
                .anyMatch(map -> !map.id().equals(ports.context().configuration().waitingConfig().mapId())
                        && !ports.storage().maps().templateUsedByOtherMap(
                        map.worldTemplateId(),
                        map.id()
                ));
    }

    /**
     * The synchronous checks come first, so these refusals are thrown directly rather than through
     * the future. The reservation is taken only after all of them pass.
     */
    public CompletableFuture<Void> deleteMap(String id) {
        ports.context().requireEditable();
        ports.context().requireWaiting();

        var map = ports.storage().maps().requireEditable(id);

        // A template referenced by artifactPins is held by a lobby release and cannot be deleted.
        if (ports.storage().worlds().artifactPins().references(map.worldTemplateId())) {
            throw new IllegalStateException("Map artifacts are retained by a lobby release");
        }

        if (id.equals(ports.context().configuration().waitingConfig().mapId())) {
            throw VeiledOperationException.translated("error.veiled.map.select_other_before_delete");
        }

        if (!canDeleteMapNow()) {
            throw VeiledOperationException.translated("error.veiled.map.close_editors_before_delete");
        }

        if (ports.storage().maps().templateUsedByOtherMap(map.worldTemplateId(), id)) {
            throw VeiledOperationException.translated("error.veiled.map.template_shared");
        }

        if (!ports.storage().maps().loadProblems().isEmpty()) {
            throw new IllegalStateException("Resolve map-loading problems before deleting artifacts");
        }

        var templateId = map.worldTemplateId();
        // Both submitted storage steps run under this one reservation, which the final stage
        // closes whatever the outcome.
        var reservation = ports.storage().operations().reserve();

        return ports.storage().operations().submit(reservation, () -> {
                    // The pin and save-transaction checks are repeated inside the storage task
                    // because state may have changed between the synchronous checks and this step
                    // running.
                    if (ports.storage().worlds().artifactPins().references(templateId)) {
                        throw new IllegalStateException("Map artifacts are retained by a lobby release");
                    }

                    if (ports.storage().saves().hasTransactionForTemplate(templateId)) {
                        throw new IllegalStateException(
                                "Resolve map-save transactions before deleting artifacts"
                        );
                    }

                    // Revisions from all four artifact stores are merged into a sorted set without
                    // duplicates. For example, {1,2} from templates and {2,3} from acoustics
                    // become [1,2,3].
                    var revisions = new TreeSet<>(ports.storage().templates().revisions(templateId));
                    revisions.addAll(ports.storage().templates().matchVariants().revisions(templateId));
                    revisions.addAll(ports.storage().acoustics().revisions(templateId));
                    revisions.addAll(ports.storage().acoustics().navigationArtifacts().revisions(templateId));
                    var quarantineId = java.util.UUID.randomUUID().toString();

                    var deletion = new MapDeletionTransaction(
                            id,
                            templateId,
                            revisions.stream().toList(),
                            MapDeletionTransaction.Stage.PREPARED,
                            quarantineId
                    );
                    // The PREPARED record is written before the metadata is removed and
                    // METADATA_REMOVED after it. The stored stage shows how far deletion got, and
                    // the quarantine id ties the record to the removed metadata.
                    ports.storage().deletions().save(deletion);
                    ports.storage().maps().persistDelete(id, quarantineId);
                    ports.storage().deletions().save(new MapDeletionTransaction(
                            id,
                            templateId,
                            revisions.stream().toList(),
                            MapDeletionTransaction.Stage.METADATA_REMOVED,
                            quarantineId
                    ));
                    // Returns the PREPARED record. Later stages read only its id, revisions and
                    // quarantine id, which are the same in both records.
                    return deletion;
                })
                .thenComposeAsync(deletion -> {
                    // Back on the server thread, the repository installs the deletion and
                    // published acoustics are invalidated for each revision before any files are
                    // deleted.
                    ports.storage().maps().installDeleted(id);

                    for (var revision : deletion.artifactRevisions()) {
                        ports.storage().worlds().invalidatePublishedAcoustics(templateId, revision);
                    }

                    // This is the second storage task under the same reservation. A pin gained
                    // since the first step aborts it before any artifact is deleted.
                    return ports.storage().operations().submit(reservation, () -> {
                        if (ports.storage().worlds().artifactPins().references(templateId)) {
                            throw new IllegalStateException(
                                    "Deleted map artifacts acquired a retention pin"
                            );
                        }

                        for (var revision : deletion.artifactRevisions()) {
                            ports.storage().templates().delete(templateId, revision);
                            ports.storage().templates().matchVariants().delete(templateId, revision);
                            ports.storage().acoustics().delete(templateId, revision);
                            ports.storage().acoustics().navigationArtifacts().delete(templateId, revision);
                        }

                        // The quarantine and then the transaction record are removed last, so a
                        // failure while deleting artifacts leaves the record in place for
                        // recovery.
                        ports.storage().maps().removeDeletionQuarantine(id, deletion.quarantineId());
                        ports.storage().deletions().delete(id);
                        return null;
                    });
                }, ports.context().server())
                .handleAsync((ignored, failure) -> {
                    if (failure == null) {
                        return CompletableFuture.<Void>completedFuture(null);
                    }

                    return ports.storage().recovery().recoverReserved(reservation, id)
                            .<Void>handle((_value, recoveryFailure) -> {
                                if (recoveryFailure != null) {
                                    failure.addSuppressed(recoveryFailure);
                                }

                                throw new java.util.concurrent.CompletionException(failure);
                            });
                }, ports.context().server())
                .thenCompose(result -> result)
                .whenCompleteAsync((ignored, failure) -> reservation.close(), ports.context().server())
                .copy();
    }

    /**
     * True only while waiting, when at least one legacy map exists and no sessions, preparations,
     * runtimes or previews are active. Unlike requireMapMigrationAvailable, this does not consult
     * the editable guard.
     */
    boolean canMigrateMapWorldNow() {
        return ports.context().waiting()
                && ports.storage().maps().hasLegacyMaps()
                && !ports.editing().maps().hasActiveSessions()
                && !ports.editing().worlds().hasPendingPreparation()
                && !ports.editing().worlds().hasRegisteredRuntimes()
                && ports.editing().previews().mapPreviews.isEmpty()
                && ports.editing().previews().pendingPreviews.isEmpty()
                && ports.editing().previews().deferredPreviewCleanup.isEmpty();
    }
}
