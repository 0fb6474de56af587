/*
 * Runs map administration for GameManager, reading its editor sessions, editor worlds, previews,
 * map store, template store and configuration directly. The can-methods return plain booleans. The
 * mutating methods call requireWaiting, or check those flags, and throw translated
 * VeiledOperationExceptions. When a draft or save involves the map selected for waiting, its game
 * settings are validated or resolved against the waiting overrides before anything is written.
 * Full saves return futures whose completion announces a settings change only when the saved
 * revision is now the stored one.
 */
package net.dornerex.veiled.server;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameConfigEditor;
import net.dornerex.veiled.config.GameConfigResolver;
import net.dornerex.veiled.config.GameConfigValidator;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.config.GameSettingKey;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.MapDefinitionMigration;
import net.dornerex.veiled.map.MapDraft;
import net.dornerex.veiled.map.MapEditorWorkspace;
import net.dornerex.veiled.world.WorldSource;
import net.dornerex.veiled.world.WorldState;
import net.minecraft.server.level.ServerPlayer;

final class MapOperationsCoordinator {
    private final GameManager manager;

    MapOperationsCoordinator(GameManager manager) { this.manager = manager; }

    boolean hasUsableMapWorld(MapDefinition map) {
        // A map world is usable only if it is not a legacy world reference and its template is
        // currently AVAILABLE.
        return !MapDefinitionMigration.isLegacyWorldReference(map)
            && manager.worldHost.templateState(map) == WorldState.AVAILABLE;
    }

    boolean canOpenMapEditor(MapDefinition map) { return hasUsableMapWorld(map); }

    boolean hasDeferredMapCleanup() { return manager.editorWorlds.hasDeferredCleanup(); }

    void setMapGameDefault(ServerPlayer admin, GameSettingKey key, String raw) {
        applyMapGameDefaults(admin, Map.of(key, raw));
    }

    /**
     * The string form looks the setting up in the catalog by ID and applies one raw value through
     * that definition.
     */
    void setMapGameDefault(ServerPlayer admin, String id, String raw) {
        MapDraft draft = manager.mapAdmin.draft(admin.getUUID());
        if (draft == null)
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        GameSettingDefinition definition = GameSettingCatalog.require(id);
        GameConfig updated = definition.set(draft.gameDefaults(), raw);
        // Only the map selected for waiting is validated with the waiting overrides; a failure
        // throws before setGameDefaults, so the draft keeps its old defaults.
        if (draft.id().equals(manager.configuration.waitingConfig.mapId())) {
            GameConfigValidator.validate(GameConfigResolver.resolve(updated,
                manager.configuration.waitingConfig.gameOverrides()));
        }
        manager.mapAdmin.setGameDefaults(admin, updated);
    }

    void applyMapGameDefaults(ServerPlayer admin, Map<GameSettingKey, String> changes) {
        MapDraft draft = manager.mapAdmin.draft(admin.getUUID());
        if (draft == null)
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        // All changes are applied together, so validation sees the combined result rather than
        // each change alone.
        GameConfig updated = GameConfigEditor.apply(draft.gameDefaults(), changes);
        if (draft.id().equals(manager.configuration.waitingConfig.mapId())) {
            GameConfigValidator.validate(GameConfigResolver.resolve(updated,
                manager.configuration.waitingConfig.gameOverrides()));
        }
        manager.mapAdmin.setGameDefaults(admin, updated);
    }

    void openMapEditor(ServerPlayer editor, String mapId) {
        // An editor already in a map preview must leave it before opening an editor.
        requireNoMapPreview(editor);
        manager.editorWorlds.open(editor, mapId);
    }

    void migrateLegacyMap(ServerPlayer administrator, String mapId) {
        requireMapMigrationAvailable();
        manager.editorWorlds.migrateLegacy(administrator, mapId);
    }

    void requireMapMigrationAvailable() {
        manager.requireWaiting();
        // Migration is refused while any editor session, pending preparation, registered runtime,
        // active or pending preview, or deferred preview cleanup exists.
        if (manager.mapAdmin.hasActiveSessions() || manager.editorWorlds.hasPendingPreparation()
            || manager.editorWorlds.hasRegisteredRuntimes() || !manager.previews.mapPreviews.isEmpty()
            || !manager.previews.pendingPreviews.isEmpty()
            || !manager.previews.deferredPreviewCleanup.isEmpty()) {
            throw VeiledOperationException.translated("error.veiled.map.close_editors_before_migration");
        }
    }

    void requireNoMapPreview(ServerPlayer editor) {
        if (manager.previews.hasMapPreview(editor.getUUID())) {
            throw VeiledOperationException.translated("error.veiled.map.exit_preview_first");
        }
    }

    void createMapEditor(ServerPlayer editor, String mapId, double radius) {
        requireNoMapPreview(editor);
        manager.editorWorlds.create(editor, mapId, radius);
    }

    void importMapEditor(ServerPlayer editor, String mapId, String directory, double radius) {
        requireNoMapPreview(editor);
        Path path = Path.of(directory);
        // Rejects absolute paths and relative paths that normalise to a leading "..". For example,
        // "a/../../b" normalises to "../b" and is rejected, while "maps/x" passes.
        if (path.isAbsolute() || path.normalize().startsWith("..")) {
            throw new IllegalArgumentException("Use a world directory inside the server folder");
        }
        // The imported directory's dimension is always the overworld.
        manager.editorWorlds.create(editor, mapId, radius,
            new WorldSource.Directory(path, "minecraft:overworld"));
    }

    void cloneMapEditor(ServerPlayer editor, String mapId, String dimension, double radius) {
        requireNoMapPreview(editor);
        manager.editorWorlds.create(editor, mapId, radius, new WorldSource.ExistingLevel(dimension));
    }

    void forkMap(ServerPlayer editor, String sourceId, String targetId) {
        requireNoMapPreview(editor);
        manager.editorWorlds.cloneMap(editor, sourceId, targetId);
    }

    CompletableFuture<Void> saveMapEditor(ServerPlayer editor) {
        MapDefinition definition = manager.mapAdmin.prepareSave(editor);
        boolean selected = definition.id().equals(manager.configuration.waitingConfig.mapId());
        // For the selected map, game config resolution runs before the checkpoint, so if it
        // throws, no checkpoint is started.
        if (selected) {
            manager.configuration.resolveGameConfig(definition,
                manager.configuration.waitingConfig.gameOverrides());
        }
        return manager.editorWorlds.checkpoint(editor, definition)
            .whenComplete((ignored, failure) -> {
                if (selected && wasCommitted(definition)) manager.configuration.gameSettingsChanged();
            });
    }

    CompletableFuture<Void> saveMapDraft(ServerPlayer editor) {
        return manager.editorWorlds.checkpointDraft(editor, manager.mapAdmin.prepareDraftSave(editor));
    }

    CompletableFuture<Void> saveDraftAndExitMapEditor(ServerPlayer editor) {
        return manager.editorWorlds.checkpointDraftAndExit(editor,
            manager.mapAdmin.prepareDraftSave(editor));
    }

    void exitMapEditor(ServerPlayer editor) {
        MapEditorWorkspace workspace = manager.mapAdmin.workspaceFor(editor.getUUID());
        // Editability is checked before the dirty flag; unsaved changes block this exit, while
        // cancelMapEditor cancels without that check.
        workspace.requireEditable();
        if (manager.mapAdmin.status(editor.getUUID()).dirty()) {
            throw VeiledOperationException.translated("error.veiled.map.editor_unsaved_changes");
        }
        manager.editorWorlds.cancel(editor);
    }

    CompletableFuture<Void> saveAndExitMapEditor(ServerPlayer editor) {
        MapDefinition definition = manager.mapAdmin.prepareSave(editor);
        boolean selected = definition.id().equals(manager.configuration.waitingConfig.mapId());
        if (selected) {
            manager.configuration.resolveGameConfig(definition,
                manager.configuration.waitingConfig.gameOverrides());
        }
        return manager.editorWorlds.saveAndExitPrepared(editor, definition)
            .whenComplete((ignored, failure) -> {
                if (selected && wasCommitted(definition)) manager.configuration.gameSettingsChanged();
            });
    }

    boolean wasCommitted(MapDefinition definition) {
        MapDefinition current = manager.maps.get(definition.id());
        // Committed means the store has a map with this ID at exactly the saved revision; a
        // missing map counts as not committed.
        return current != null && current.revision() == definition.revision();
    }

    void cancelMapEditor(ServerPlayer editor) {
        manager.editorWorlds.cancel(editor);
    }

    int cleanupMapRuntimes() {
        manager.requireWaiting();
        // Returns the count reported by the deferred-cleanup retry.
        return manager.editorWorlds.retryDeferredCleanup();
    }

    void reloadMaps() {
        manager.requireWaiting();
        if (!canReloadMaps()) {
            throw VeiledOperationException.translated("error.veiled.map.reload_blocked_while_editing");
        }
        manager.maps.reload();
        // After a reload, the selected map is looked up again with require and re-resolved against
        // the waiting overrides before the settings change is announced.
        if (manager.configuration.waitingConfig.mapId() != null) {
            manager.configuration.resolveGameConfig(
                manager.maps.require(manager.configuration.waitingConfig.mapId()),
                manager.configuration.waitingConfig.gameOverrides());
            manager.configuration.gameSettingsChanged();
        }
    }

    boolean canReloadMaps() {
        // Compared with canDeleteMapNow, reloading does not require the editor worlds to be free
        // of deferred cleanup, nor any deletable map to exist.
        return manager.isWaitingOperational() && !manager.mapAdmin.hasActiveSessions()
            && !manager.editorWorlds.hasPendingPreparation()
            && !manager.editorWorlds.hasRegisteredRuntimes() && manager.previews.mapPreviews.isEmpty()
            && manager.previews.pendingPreviews.isEmpty()
            && manager.previews.deferredPreviewCleanup.isEmpty()
            && !manager.shutdown.hasPendingCleanup();
    }

    boolean canDeleteMapNow() {
        return manager.isWaitingOperational() && !manager.mapAdmin.hasActiveSessions()
            && !manager.editorWorlds.hasPendingPreparation()
            && !manager.editorWorlds.hasRegisteredRuntimes()
            && !manager.editorWorlds.hasDeferredCleanup()
            && manager.previews.mapPreviews.isEmpty()
            && manager.previews.pendingPreviews.isEmpty()
            && manager.previews.deferredPreviewCleanup.isEmpty()
            && !manager.shutdown.hasPendingCleanup()
            && manager.maps.editableMaps().stream().anyMatch(map ->
            !map.id().equals(manager.configuration.waitingConfig.mapId())
                && !manager.maps.templateUsedByOtherMap(map.worldTemplateId(), map.id()));
    }

    void deleteMap(String id) {
        manager.requireWaiting();
        MapDefinition map = manager.maps.requireEditable(id);
        // The selected-map check runs first to give its specific message. canDeleteMapNow only
        // proves that some map can be deleted, so the template-sharing test is repeated for this
        // ID.
        if (id.equals(manager.configuration.waitingConfig.mapId())) {
            throw VeiledOperationException.translated("error.veiled.map.select_other_before_delete");
        }
        if (!canDeleteMapNow()) {
            throw VeiledOperationException.translated("error.veiled.map.close_editors_before_delete");
        }
        if (manager.maps.templateUsedByOtherMap(map.worldTemplateId(), id)) {
            throw VeiledOperationException.translated("error.veiled.map.template_shared");
        }
        // Every stored revision of the template is deleted together with its acoustic artifacts
        // and published acoustics. The map definition is removed only after all of them.
        for (long revision : manager.templateStore.revisions(map.worldTemplateId())) {
            manager.templateStore.delete(map.worldTemplateId(), revision);
            manager.acousticArtifacts.delete(map.worldTemplateId(), revision);
            manager.worldHost.invalidatePublishedAcoustics(map.worldTemplateId(), revision);
        }
        manager.maps.delete(id);
    }

    boolean canMigrateMapWorldNow() {
        // Migration needs at least one legacy map and no editor or preview activity; unlike the
        // reload check, it does not consider pending shutdown cleanup.
        return manager.isWaitingOperational() && manager.maps.hasLegacyMaps()
            && !manager.mapAdmin.hasActiveSessions()
            && !manager.editorWorlds.hasPendingPreparation()
            && !manager.editorWorlds.hasRegisteredRuntimes()
            && manager.previews.mapPreviews.isEmpty()
            && manager.previews.pendingPreviews.isEmpty()
            && manager.previews.deferredPreviewCleanup.isEmpty();
    }
}
