/*
 * Manages per-player map previews. gotoMap starts creating and preparing a preview world
 * asynchronously. finishPendingPreviews must be called repeatedly; once a world is ready, it moves
 * the player in, switches them to creative mode and records the runtime as active. Exiting a
 * preview that is still loading only flags it as cancelled, so finishing releases its world
 * instead. Releasing an active preview returns the player to the lobby in adventure mode and saves
 * them. Runtimes that cannot be released yet, or whose player disconnected, wait by runtime id in
 * deferredPreviewCleanup for a later retry or for shutdown.
 */
package net.dornerex.veiled.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.MapDefinitionMigration;
import net.dornerex.veiled.map.RuntimeMap;
import net.dornerex.veiled.mixin.PlayerListDataAccess;
import net.dornerex.veiled.world.WorldLocation;
import net.dornerex.veiled.world.WorldState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

final class MapPreviewCoordinator {
    /**
     * Holds the runtime once world creation completes, and the future that completes after
     * preparation; the runtime stays null if creation itself fails.
     */
    private static final class PendingPreview {
        private RuntimeMap runtime;
        private CompletableFuture<Void> ready;

        RuntimeMap runtime() { return runtime; }
        CompletableFuture<Void> ready() { return ready; }
    }

    private final GameManager manager;

    MapPreviewCoordinator(GameManager manager) {
        this.manager = manager;
    }

    /**
     * Active previews keyed by player, added only after the player has been teleported into the
     * preview world.
     */
    final Map<UUID, RuntimeMap> mapPreviews = new HashMap<>();
    final Map<UUID, PendingPreview> pendingPreviews = new HashMap<>();
    /**
     * Players whose loading preview must be discarded when it finishes; finishPendingPreviews
     * removes each flag it consumes.
     */
    final Set<UUID> cancelledPreviews = new HashSet<>();
    /**
     * Runtimes awaiting release, keyed by runtime id rather than by player.
     */
    final Map<String, RuntimeMap> deferredPreviewCleanup = new HashMap<>();

    void gotoMap(UUID playerId, String id) {
        // All checks run before any state changes, so a failed check leaves existing previews
        // untouched.
        manager.requireWaiting();
        if (manager.mapAdmin.hasActiveSession(playerId) || manager.editorWorlds.hasPendingPreparation(
            playerId
        )) {
            // A preview is refused while the player has an open editor session or an editor
            // preparation in progress.
            throw VeiledOperationException.translated(
                    "error.veiled.map.preview_requires_closed_editor"
            );
        }
        MapDefinition map = manager.maps.get(id);
        ServerPlayer player = manager.server.getPlayerList().getPlayer(playerId);
        if (map == null) throw new IllegalArgumentException("Unknown map: " + id);
        requireUsableMapWorld(map);
        if (player == null) throw new IllegalArgumentException("Player is offline");
        if (pendingPreviews.containsKey(playerId)) {
            throw new IllegalStateException("A map preview is still loading");
        }
        // Any active preview is released first; a loading one was already rejected above, so this
        // call cannot hit its loading check.
        releaseMapPreview(playerId);
        PendingPreview pending = new PendingPreview();
        pending.ready = manager.worldHost.createPreviewWorldAsync(map, playerId).thenCompose(runtime -> {
            pending.runtime = runtime;
            // If the player cancelled while the world was being created, preparation is skipped
            // and the future completes at once with the runtime already set, so finishing releases
            // that world.
            return cancelledPreviews.contains(playerId)
                    ? CompletableFuture.completedFuture(null)
                    : manager.worldHost.preparePreviewWorld(runtime);
        });
        pendingPreviews.put(playerId, pending);
    }

    void finishPendingPreviews() {
        // Only previews whose future is done are handled, and the rest wait for a later call; the
        // loop runs over a copy because it removes entries.
        for (Map.Entry<UUID, PendingPreview> entry : List.copyOf(pendingPreviews.entrySet())) {
            UUID playerId = entry.getKey();
            PendingPreview pending = entry.getValue();
            if (!pending.ready().isDone()) continue;
            pendingPreviews.remove(playerId, pending);
            // Taking the flag out here means the player's next preview starts uncancelled.
            boolean cancelled = cancelledPreviews.remove(playerId);
            try {
                // join rethrows a failed creation or preparation as a CompletionException, which
                // is a RuntimeException, so the catch below logs it.
                pending.ready().join();
                ServerPlayer player = manager.server.getPlayerList().getPlayer(playerId);
                if (!cancelled && player != null) {
                    MinecraftPlayerAdapter.teleport(
                            player,
                            pending.runtime().level(),
                            pending.runtime().definition().daySpawn()
                    );
                    manager.worldHost.releasePreparation(pending.runtime());
                    player.setGameMode(GameType.CREATIVE);
                    mapPreviews.put(playerId, pending.runtime());
                    // continue skips the release path below, so the runtime now belongs to
                    // mapPreviews.
                    continue;
                }
            } catch (RuntimeException failure) {
                Veiled.LOGGER.error("Could not prepare map preview for {}", playerId, failure);
            }
            // Cancelled, offline or failed previews release their world again
            if (pending.runtime() == null) continue;
            try {
                evacuatePreviewRuntime(pending.runtime());
                manager.worldHost.release(pending.runtime());
            } catch (RuntimeException releaseFailure) {
                // A world that fails to release is parked for a later retry instead of being
                // dropped.
                deferredPreviewCleanup.put(
                        pending.runtime().runtimeId(),
                        pending.runtime()
                );
                Veiled.LOGGER.error(
                        "Could not release unfinished preview {}",
                        pending.runtime().runtimeId(),
                        releaseFailure
                );
            }
        }
    }

    /**
     * Rejects maps with a legacy world reference and maps whose template is not AVAILABLE; the
     * second error names the template as id@revision, for example "t1@3".
     */
    void requireUsableMapWorld(MapDefinition map) {
        if (MapDefinitionMigration.isLegacyWorldReference(map)) {
            throw VeiledOperationException.translated(
                "error.veiled.map.legacy_world_reference",
                map.id(),
                map.worldTemplateId()
            );
        }
        if (manager.worldHost.templateState(map) == WorldState.AVAILABLE)
            return;
        throw VeiledOperationException.translated(
            "error.veiled.map.missing_template",
            map.id(),
            map.worldTemplateId() + "@" + map.revision()
        );
    }

    boolean hasMapPreview(UUID playerId) {
        // A preview that is still loading counts as well.
        return mapPreviews.containsKey(playerId) || pendingPreviews.containsKey(playerId);
    }
    /**
     * A loading preview cannot be released yet, so it is only flagged, and finishPendingPreviews
     * then releases it.
     */
    void exitMapPreview(UUID playerId) {
        if (pendingPreviews.containsKey(playerId)) {
            cancelledPreviews.add(playerId);
        } else {
            releaseMapPreview(playerId);
        }
    }

    /**
     * Throws while a preview is loading and does nothing when the player has no active preview.
     */
    void releaseMapPreview(UUID playerId) {
        PendingPreview pending = pendingPreviews.get(playerId);
        if (pending != null) {
            throw new IllegalStateException("Map preview is still loading");
        }
        RuntimeMap preview = mapPreviews.get(playerId);
        if (preview == null) return;
        try {
            ServerPlayer player = manager.server.getPlayerList().getPlayer(playerId);
            // The player is moved out only if still standing in the preview level; otherwise only
            // the world is released.
            if (player != null && player.level() == preview.level()) {
                WorldLocation lobby = manager.worldHost.lobby();
                player.setGameMode(GameType.ADVENTURE);
                PlayerPersistenceAnchor.evacuate(player, lobby);
                persistPlayer(player);
            }
            manager.worldHost.release(preview);
            mapPreviews.remove(playerId, preview);
        } catch (RuntimeException failure) {
            // On failure the preview stays recorded so a later call can retry it, and the
            // exception is rethrown.
            mapPreviews.putIfAbsent(playerId, preview);
            throw failure;
        }
    }

    /**
     * Saves the player's data through the player list's storage, which is reached via a mixin
     * accessor.
     */
    void persistPlayer(ServerPlayer player) {
        ((PlayerListDataAccess) manager.server.getPlayerList()).veiled$playerDataStorage().save(player);
    }

    /**
     * On disconnect, a loading preview is flagged as cancelled and an active one is moved to
     * deferred cleanup instead of being released here.
     */
    void deferDisconnectedPreview(UUID playerId) {
        if (pendingPreviews.containsKey(playerId)) cancelledPreviews.add(playerId);
        RuntimeMap preview = mapPreviews.remove(playerId);
        if (preview == null) return;
        RuntimeMap existing = deferredPreviewCleanup.putIfAbsent(preview.runtimeId(), preview);
        // Parking the same runtime twice is tolerated; a different runtime under the same id
        // throws after the preview has already left mapPreviews.
        if (existing != null && existing != preview) {
            throw new IllegalStateException(
                    "Preview runtime cleanup collision: " + preview.runtimeId()
            );
        }
    }

    /**
     * Releases only deferred runtimes whose level has no players; failures are logged and those
     * entries kept, and the return value counts releases.
     */
    int releaseEmptyDeferredPreviews() {
        int released = 0;
        for (RuntimeMap runtime : List.copyOf(deferredPreviewCleanup.values())) {
            if (!runtime.level().players().isEmpty()) continue;
            try {
                manager.worldHost.release(runtime);
                deferredPreviewCleanup.remove(runtime.runtimeId(), runtime);
                released++;
            } catch (RuntimeException failure) {
                Veiled.LOGGER.error(
                        "Could not release deferred preview runtime {}",
                        runtime.runtimeId(),
                        failure
                );
            }
        }
        return released;
    }

    /**
     * Evacuates any players before releasing and tries every runtime, then throws the combined
     * failure; runtimes that released are already out of the map.
     */
    int retryDeferredPreviews() {
        int released = 0;
        RuntimeException failure = null;
        for (RuntimeMap runtime : List.copyOf(deferredPreviewCleanup.values())) {
            try {
                evacuatePreviewRuntime(runtime);
                manager.worldHost.release(runtime);
                deferredPreviewCleanup.remove(runtime.runtimeId(), runtime);
                released++;
            } catch (RuntimeException exception) {
                failure = MatchShutdownCoordinator.appendFailure(failure, exception);
            }
        }
        if (failure != null) throw failure;
        return released;
    }

    /**
     * Runs the same evacuate-and-release pass for shutdown, with no count returned.
     */
    void cleanupDeferredPreviewsOnShutdown() {
        RuntimeException failure = null;
        for (RuntimeMap runtime : List.copyOf(deferredPreviewCleanup.values())) {
            try {
                evacuatePreviewRuntime(runtime);
                manager.worldHost.release(runtime);
                deferredPreviewCleanup.remove(runtime.runtimeId(), runtime);
            } catch (RuntimeException exception) {
                failure = MatchShutdownCoordinator.appendFailure(failure, exception);
            }
        }
        if (failure != null) throw failure;
    }

    void evacuatePreviewRuntime(RuntimeMap runtime) {
        WorldLocation lobby = manager.worldHost.lobby();
        // Copies the player list because evacuation removes players from the level during the
        // loop.
        for (ServerPlayer player : List.copyOf(runtime.level().players())) {
            player.setGameMode(GameType.ADVENTURE);
            PlayerPersistenceAnchor.evacuate(player, lobby);
            persistPlayer(player);
        }
    }

    void clearMapPreviews() {
        // Every loading preview is flagged and the server thread waits until each future is done,
        // so the finish call below releases all of them.
        cancelledPreviews.addAll(pendingPreviews.keySet());
        for (PendingPreview pending : List.copyOf(pendingPreviews.values())) {
            manager.server.managedBlock(pending.ready()::isDone);
        }
        finishPendingPreviews();
        RuntimeException failure = null;
        for (UUID editor : List.copyOf(mapPreviews.keySet())) {
            try {
                releaseMapPreview(editor);
            } catch (RuntimeException exception) {
                // The first failure is thrown after all previews have been attempted, and later
                // failures are attached to it as suppressed.
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null)
            throw failure;
    }
    /**
     * Counts of the four maps, taken at the moment of the call.
     */
    record PreviewDiagnostics(int pending, int active, int deferred, int cancelled) {}

    PreviewDiagnostics diagnostics() {
        return new PreviewDiagnostics(
                pendingPreviews.size(),
                mapPreviews.size(),
                deferredPreviewCleanup.size(),
                cancelledPreviews.size()
        );
    }
}
