/*
 * Tears down editor runtimes: it moves their players to the lobby, releases the world and the
 * registry data, and queues in deferredCleanup, keyed by runtime id, any runtime whose evacuation
 * or release throws so it can be retried later. cancel, deferDisconnected and shutdown are the
 * entry points. releaseEmptyDeferredCleanup and retryDeferredCleanup drain the queue. A runtime is
 * left alone by these paths while any editor is still bound to it in the registry or while the
 * saving predicate returns true for it. That predicate must be set through setSaving before any of
 * them run, because saving(...) calls it directly.
 */
package net.dornerex.veiled.map.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.api.EditorWorlds;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.mixin.persistence.PlayerListDataAccess;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

final class EditorRuntimeCleanup {
    private final MinecraftServer server;
    private final MapAdministrationService maps;
    private final EditorWorlds worlds;
    private final EditorRuntimeRegistry runtimes;
    /**
     * Runtimes waiting for release, keyed by runtime id; an entry is removed only after its
     * release succeeds, and the two-argument remove ensures only that exact instance is dropped.
     */
    private final Map<String,RuntimeMap> deferredCleanup = new HashMap<>();
    private Predicate<RuntimeMap> saving;

    EditorRuntimeCleanup(MinecraftServer server, MapAdministrationService maps, EditorWorlds worlds,
                         EditorRuntimeRegistry runtimes) {
        this.server = server;
        this.maps = maps;
        this.worlds = worlds;
        this.runtimes = runtimes;
    }

    void setSaving(Predicate<RuntimeMap> saving) {
        this.saving = saving;
    }

    int deferredCount() {
        return deferredCleanup.size();
    }

    /**
     * Unlike the other queueing paths, this uses put, so it replaces any runtime already queued
     * under the same id.
     */
    void defer(RuntimeMap runtime) {
        deferredCleanup.put(runtime.runtimeId(), runtime);
    }

    private boolean saving(RuntimeMap runtime) {
        return saving.test(runtime);
    }

    /**
     * With no bound runtime, only the authoring session is cancelled. Otherwise the editor is
     * evacuated first. If evacuation throws, the runtime is queued without release and a
     * translated error is thrown with the cause suppressed. If evacuation succeeds but release
     * fails, the runtime is queued and a "queued for cleanup" error is thrown.
     */
    void cancel(ServerPlayer editor) {
        RuntimeMap runtime = runtimes.get(editor.getUUID());
        RuntimeException cleanupFailure = null;
        try {
            if (runtime != null) {
                try {
                    evacuateEditor(editor);
                } catch (RuntimeException failure) {
                    // Release is skipped here because the editor may still be standing in the
                    // runtime's level.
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
            // Runs in finally so the authoring session is cancelled even when evacuation or
            // queueing throws.
            maps.cancel(editor);
        }
        if (cleanupFailure != null) {
            throw cleanupFailure;
        }
    }

    /**
     * The player has already left, so nothing is evacuated; the binding and the stale session are
     * dropped and the runtime is only queued for later release.
     */
    void deferDisconnected(UUID editorId) {
        RuntimeMap runtime = runtimes.remove(editorId);
        if (runtime == null) {
            return;
        }
        maps.abandonStaleSession(editorId);
        // Another editor still bound to the same runtime keeps it live, so it is neither queued
        // nor released.
        if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) {
            return;
        }
        RuntimeMap existing = deferredCleanup.putIfAbsent(runtime.runtimeId(), runtime);
        // A different runtime already queued under this id is an error; re-queuing the same
        // instance is allowed.
        if (existing != null && existing != runtime) {
            throw new IllegalStateException("Editor runtime cleanup collision: " + runtime.runtimeId());
        }
    }

    /**
     * Releases a queued runtime only when nobody is bound to it, it is not being saved and its
     * level has no players; it never evacuates anyone. A failure is logged, and the entry stays
     * queued.
     */
    private boolean releaseDeferredIfEmpty(RuntimeMap runtime) {
        if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) {
            return false;
        }
        if (!runtime.level().players().isEmpty()) {
            return false;
        }
        try {
            releaseRuntime(runtime);
            deferredCleanup.remove(runtime.runtimeId(), runtime);
            return true;
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Could not release deferred editor runtime {}", runtime.runtimeId(), failure);
            return false;
        }
    }

    public int releaseEmptyDeferredCleanup() {
        int released = 0;
        // Iterates a copy because successful releases remove entries from deferredCleanup.
        for (RuntimeMap runtime : List.copyOf(deferredCleanup.values())) {
            if (releaseDeferredIfEmpty(runtime)) {
                released++;
            }
        }
        return released;
    }

    public boolean hasDeferredCleanup() {
        return !deferredCleanup.isEmpty();
    }

    /**
     * Unlike releaseDeferredIfEmpty, this evacuates any remaining players before releasing. Every
     * eligible runtime is attempted. The first failure is thrown afterwards with the later ones
     * suppressed, so the released count is lost when anything fails: for example, with three
     * queued runtimes and the second failing, two are released and an exception is thrown.
     */
    public int retryDeferredCleanup() {
        int released = 0;
        RuntimeException failure = null;
        for (RuntimeMap runtime : List.copyOf(deferredCleanup.values())) {
            if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) {
                continue;
            }
            try {
                evacuateRuntime(runtime);
                releaseRuntime(runtime);
                deferredCleanup.remove(runtime.runtimeId(), runtime);
                released++;
            } catch (RuntimeException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return released;
    }

    /**
     * Retries the queue first, then evacuates every live runtime, unbinds and abandons each editor
     * session pointing at it, and releases it. A runtime that ends up queued counts as a failure.
     * All failures are gathered and the first is thrown at the end.
     */
    void shutdown() {
        RuntimeException failure = null;
        try {
            retryDeferredCleanup();
        } catch (RuntimeException exception) {
            failure = exception;
        }
        // Set.copyOf collapses duplicates when several editors share one runtime, and copying lets
        // the loop remove bindings while iterating.
        for (RuntimeMap runtime : Set.copyOf(runtimes.snapshot().values())) {
            try {
                evacuateRuntime(runtime);
                // A fresh snapshot is taken for each runtime, so bindings removed for earlier
                // runtimes are not seen again.
                for (var entry : runtimes.snapshot().entrySet()) {
                    if (entry.getValue() != runtime) {
                        continue;
                    }
                    runtimes.remove(entry.getKey(), runtime);
                    maps.abandon(entry.getKey());
                }
                // A null editor id means no binding is removed here, since the loop above has
                // already removed them.
                if (!releaseOrDefer(runtime, null, "Editor shutdown")) {
                    throw VeiledOperationException.translated(
                            "error.veiled.map.runtime_queued_for_cleanup");
                }
            } catch (RuntimeException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void evacuateRuntime(RuntimeMap runtime) {
        // Copies the player list because moving a player to the lobby removes them from this
        // level's list.
        for (ServerPlayer player : List.copyOf(runtime.level().players())) {
            evacuateEditor(player);
        }
    }

    /**
     * The player data is saved after the move to the lobby, so the stored position is the lobby
     * one.
     */
    private void evacuateEditor(ServerPlayer editor) {
        editor.setGameMode(GameType.ADVENTURE);
        worlds.enterLobby(editor);
        saveLobbyPosition(editor);
    }

    /**
     * Returns true both when the runtime is released and when it is still in use and so is not
     * released now. It returns false only when release threw and the runtime was queued.
     */
    boolean releaseOrDefer(RuntimeMap runtime, UUID editorId, String operation) {
        if (editorId != null) {
            runtimes.remove(editorId, runtime);
        }
        if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) {
            return true;
        }
        try {
            releaseRuntime(runtime);
            return true;
        } catch (RuntimeException failure) {
            // A different runtime already queued under this id is never replaced.
            RuntimeMap existing = deferredCleanup.putIfAbsent(runtime.runtimeId(), runtime);
            if (existing != null && existing != runtime) {
                failure.addSuppressed(new IllegalStateException(
                        "Editor runtime cleanup collision: " + runtime.runtimeId()));
            }
            Veiled.LOGGER.error("{} could not release runtime {}. Runtime entered deferred cleanup.",
                    operation, runtime.runtimeId(), failure);
            return false;
        }
    }

    /**
     * Queues without trying release, for when evacuation failed. A collision is attached to the
     * given failure rather than thrown, and the failure is logged.
     */
    private void deferRuntimeWithoutRelease(RuntimeMap runtime, UUID editorId, String operation,
                                            RuntimeException failure) {
        if (editorId != null) {
            runtimes.remove(editorId, runtime);
        }
        if (runtimes.snapshot().containsValue(runtime) || saving(runtime)) {
            return;
        }
        RuntimeMap existing = deferredCleanup.putIfAbsent(runtime.runtimeId(), runtime);
        if (existing != null && existing != runtime) {
            failure.addSuppressed(new IllegalStateException(
                    "Editor runtime cleanup collision: " + runtime.runtimeId()));
        }
        Veiled.LOGGER.error("{} could not evacuate runtime {}. Runtime entered deferred cleanup.",
                operation, runtime.runtimeId(), failure);
    }

    /**
     * The editor is evacuated only if they are currently in the runtime's level. Release happens
     * unconditionally, and exceptions propagate; registry bindings and the deferred queue are not
     * touched.
     */
    void discard(ServerPlayer editor, RuntimeMap runtime) {
        if (editor.level() == runtime.level()) {
            evacuateEditor(editor);
        }
        releaseRuntime(runtime);
    }

    /**
     * The world is released before the registry forgets the runtime. If worlds.release throws, the
     * revision and workspace data stay in place for a later retry.
     */
    private void releaseRuntime(RuntimeMap runtime) {
        worlds.release(runtime);
        runtimes.released(runtime);
    }

    private void saveLobbyPosition(ServerPlayer player) {
        // Saving is skipped for a player without a network connection.
        if (player.connection != null) {
            ((PlayerListDataAccess) server.getPlayerList()).veiled$playerDataStorage().save(player);
        }
    }
}
