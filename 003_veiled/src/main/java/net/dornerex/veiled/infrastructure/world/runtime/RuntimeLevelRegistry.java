/*
 * Tracks runtime levels by runtime id, along with the separate storage access and directory each
 * one owns. attachRuntime checks the key and directory, attaches the level through the lifecycle
 * and registers it. releaseRuntime moves through staged states, from unregistering the level to
 * quarantining its directory, and leaves the final deletion to the IO executor. Source snapshots
 * are counted per level: the first holder saves the level and forces noSave, and the last releaser
 * restores the earlier flag. saveWorld and release refuse a level while a snapshot holds it. When
 * the veiled.debug.runtime-retention property is set, released levels are held weakly so
 * diagnostics can count those not yet collected.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.dornerex.veiled.mixin.persistence.MinecraftServerWorldAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;

final class RuntimeLevelRegistry {
    /**
     * Read once, when the class loads. When it is false, releasedLevels stays empty and
     * diagnostics report zero.
     */
    private static final boolean TRACK_RELEASED_LEVELS = Boolean.getBoolean("veiled.debug.runtime-retention");

    /**
     * Enqueued once the released level becomes collectable. runtimeId lets reapReleasedLevels
     * remove the matching entry, and releasedAtTick records the server tick at release.
     */
    private static final class ReleasedLevelReference extends WeakReference<ServerLevel> {
        final String runtimeId;
        final long releasedAtTick;

        ReleasedLevelReference(final String runtimeId, final long releasedAtTick, final ServerLevel level, final ReferenceQueue<ServerLevel> queue) {
            super(level, queue);
            this.runtimeId = runtimeId;
            this.releasedAtTick = releasedAtTick;
        }
    }

    private final MinecraftServer server;
    private final ServerLevelLifecycle lifecycle;
    private final Path runtimeRoot;
    private final Path trashRoot;
    private final WorldIoExecutor io;
    private final ReferenceQueue<ServerLevel> releasedLevelQueue = new ReferenceQueue<>();
    /**
     * Keyed by runtime id in insertion order. Releasing the same id again replaces the older
     * reference.
     */
    private final Map<String, ReleasedLevelReference> releasedLevels = new LinkedHashMap<>();

    /**
     * What the registry owns for one runtime: the level, its storage access, key, directory and
     * the stem source id given at attach. Only releaseRuntime changes releaseState.
     */
    static final class RuntimeLevel {
        private final ServerLevel level;
        private final LevelStorageSource.LevelStorageAccess storage;
        private final ResourceKey<Level> key;
        private final Path root;
        private final String stemSourceId;
        private RuntimeReleaseState releaseState = RuntimeReleaseState.ATTACHED;

        private RuntimeLevel(final ServerLevel level, final LevelStorageSource.LevelStorageAccess storage, final ResourceKey<Level> key, final Path root, final String stemSourceId) {
            this.level = level;
            this.storage = storage;
            this.key = key;
            this.root = root;
            this.stemSourceId = stemSourceId;
        }

        ServerLevel level() {
            return this.level;
        }

        LevelStorageSource.LevelStorageAccess storage() {
            return this.storage;
        }

        ResourceKey<Level> key() {
            return this.key;
        }

        Path root() {
            return this.root;
        }

        String stemSourceId() {
            return this.stemSourceId;
        }
    }

    /**
     * Stages in the order releaseRuntime passes them. If a later stage throws, the runtime keeps
     * the last completed stage and stays in active.
     */
    private enum RuntimeReleaseState {
        ATTACHED,
        UNREGISTERED,
        LEVEL_CLOSED,
        STORAGE_CLOSED,
        QUARANTINED
    }

    /**
     * readers counts the current holders and starts at 1 for the first one. noSave keeps the
     * level's flag from before the snapshot forced it on.
     */
    private static final class SourceSnapshot {
        private final boolean noSave;
        private int readers = 1;

        private SourceSnapshot(final boolean noSave) {
            this.noSave = noSave;
        }
    }

    /**
     * active maps each runtime id to its owned level. sourceSnapshots compares levels by identity,
     * not by equals.
     */
    private final Map<String, RuntimeLevel> active = new HashMap<>();
    private final Map<ServerLevel, SourceSnapshot> sourceSnapshots = new IdentityHashMap<>();

    RuntimeLevelRegistry(final MinecraftServer server, final ServerLevelLifecycle lifecycle, final Path runtimeRoot, final Path trashRoot, final WorldIoExecutor io) {
        this.server = server;
        this.lifecycle = lifecycle;
        this.runtimeRoot = runtimeRoot;
        this.trashRoot = trashRoot;
        this.io = io;
    }

    /**
     * The id must name a direct child of runtimeRoot, checked after normalization. "../x"
     * normalizes to a sibling of runtimeRoot and "a/b" has runtimeRoot/a as its parent, so both
     * throw. The unnormalized resolved path is returned.
     */
    Path runtimeDirectory(final String id) {
        final Path expected = this.runtimeRoot.resolve(id).toAbsolutePath().normalize();
        if (!this.runtimeRoot.toAbsolutePath().normalize().equals(expected.getParent())
            || !expected.getFileName().toString().equals(id)) {
            throw new IllegalStateException("Invalid runtime directory: " + id);
        }
        return this.runtimeRoot.resolve(id);
    }

    boolean contains(final String id) {
        return this.active.containsKey(id);
    }

    /**
     * Compares levels by reference, so a different level registered under the same id gives false.
     */
    boolean contains(final String id, final ServerLevel level) {
        final RuntimeLevel runtime = this.active.get(id);
        return runtime != null && runtime.level() == level;
    }

    boolean hasSourceSnapshot(final ServerLevel level) {
        return this.sourceSnapshots.containsKey(level);
    }

    boolean hasSourceSnapshots() {
        return !this.sourceSnapshots.isEmpty();
    }

    /**
     * Attaches a level only when its key and directory both match targetId. On any failure the
     * registration, the level and the storage are undone, and deletion of root is scheduled
     * unless an active runtime uses it.
     */
    ServerLevel attachRuntime(
        final String targetId,
        final LevelStorageSource.LevelStorageAccess storage,
        final ResourceKey<Level> targetKey,
        final LevelStem stem,
        final Path root,
        final String stemSourceId
    ) {
        RuntimeServerThread.require(this.server);
        // The primary storage must never reach closeFailedStorage in the catch below.
        if (storage == ((MinecraftServerWorldAccess) this.server).veiled$storageAccess()) {
            throw new IllegalArgumentException("Primary storage belongs to server lifecycle");
        }
        ServerLevel attached = null;
        RuntimeLevel owned = null;
        try {
            // runtimeDirectory also throws for a malformed id here, which sends it into the same
            // cleanup as a key or directory mismatch.
            if (!targetKey.identifier().equals(RuntimeDimensionIds.create(targetId))
                || !this.runtimeDirectory(targetId).toAbsolutePath().normalize()
                    .equals(root.toAbsolutePath().normalize())
                || Files.isSymbolicLink(root)) {
                throw new IllegalArgumentException("Dynamic level must use its dedicated runtime directory");
            }
            final ServerLevel level;
            try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.DIMENSION_ATTACH)) {
                level = this.lifecycle.attach(storage, targetKey, stem);
            }
            // A foreign level is rejected without being unregistered or closed here
            if (!targetKey.equals(level.dimension()) || level == this.server.overworld()) {
                throw new IllegalStateException("Lifecycle returned a foreign level");
            }
            // attached is set only after the foreign-level check, so the catch unregisters and
            // closes only a level confirmed as this runtime's.
            attached = level;
            owned = new RuntimeLevel(level, storage, targetKey, root, stemSourceId);
            // putIfAbsent keeps an existing registration. On a duplicate id, remove(targetId,
            // owned) in the catch removes only this attempt's record and leaves the earlier
            // runtime registered.
            if (this.active.putIfAbsent(targetId, owned) != null) {
                throw new IllegalStateException("Runtime is already registered: " + targetId);
            }
            // Runs only after registration, so a failed write also undoes the registration.
            storage.saveDataTag(this.server.getWorldData());
            return level;
        } catch (final Throwable failure) {
            if (owned != null) {
                this.active.remove(targetId, owned);
            }
            if (attached != null) {
                try {
                    this.lifecycle.unregister(targetKey, attached);
                } catch (final Throwable cleanup) {
                    failure.addSuppressed(cleanup);
                }
                try {
                    this.lifecycle.close(attached);
                } catch (final Throwable cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            // Runs even when the failure came before attach, for example after a rejected key, so
            // the storage is never left open.
            this.closeFailedStorage(storage, root, failure);
            if (failure instanceof final RuntimeException runtimeFailure) {
                throw runtimeFailure;
            }
            if (failure instanceof final Error error) {
                throw error;
            }
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Reentrant: later callers only increase readers. The first caller protects the level through
     * the tracker, saves it and then sets noSave. If that save throws, the protection is undone
     * and no snapshot is recorded.
     */
    void holdSourceSnapshot(final ServerLevel level) {
        final SourceSnapshot existing = this.sourceSnapshots.get(level);
        if (existing != null) {
            ++existing.readers;
            return;
        }
        EditorWorldMutationTracker.protect(level);
        try {
            level.save(null, true, false);
        } catch (final RuntimeException | Error failure) {
            EditorWorldMutationTracker.unprotect(level);
            throw failure;
        }
        // The earlier noSave value is stored before it is overwritten, so the last release can
        // restore it.
        this.sourceSnapshots.put(level, new SourceSnapshot(level.noSave));
        level.noSave = true;
    }

    /**
     * Must pair with a successful holdSourceSnapshot on the same level. For example, after two
     * holds, the first release drops readers from 2 to 1 and returns. The second drops it to 0,
     * restores noSave, removes the entry and unprotects the level.
     */
    void releaseSourceSnapshot(final ServerLevel level) {
        final SourceSnapshot snapshot = this.sourceSnapshots.get(level);
        if (--snapshot.readers != 0) {
            return;
        }
        level.noSave = snapshot.noSave;
        this.sourceSnapshots.remove(level);
        EditorWorldMutationTracker.unprotect(level);
    }

    /**
     * Saves the runtime level and writes world data into its storage. Refused while a snapshot
     * copy holds the level.
     */
    void saveWorld(final String id) {
        try {
            RuntimeServerThread.require(this.server);
            final RuntimeLevel runtime = this.requireRuntime(id);
            if (this.sourceSnapshots.containsKey(runtime.level())) {
                throw new IllegalStateException("Runtime is being copied: " + id);
            }
            runtime.level().save(null, true, false);
            runtime.storage().saveDataTag(this.server.getWorldData());
        } catch (final Throwable failure) {
            if (failure instanceof final RuntimeException runtimeFailure) {
                throw runtimeFailure;
            }
            if (failure instanceof final Error error) {
                throw error;
            }
            throw new IllegalStateException(failure);
        }
    }

    /**
     * An unknown id does nothing. A failure is logged with the stage reached. Until quarantine and
     * removal succeed, the runtime stays in active, so a later call resumes from that stage.
     */
    void deleteWorld(final String id) {
        final RuntimeLevel runtime = this.active.get(id);
        if (runtime == null) {
            return;
        }
        try {
            try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.RUNTIME_RELEASE)) {
                RuntimeServerThread.require(this.server);
                this.releaseRuntime(id, runtime);
            }
        } catch (final Throwable failure) {
            Veiled.LOGGER.error("Failed to release Veiled runtime {} while in state {}", id, runtime.releaseState, failure);
            if (failure instanceof final RuntimeException runtimeFailure) {
                throw runtimeFailure;
            }
            if (failure instanceof final Error error) {
                throw error;
            }
            throw new IllegalStateException(failure);
        }
    }

    private void releaseRuntime(final String id, final RuntimeLevel runtime) throws IOException {
        // The snapshot and occupancy checks run before any stage, so a busy runtime stays fully
        // attached.
        if (this.sourceSnapshots.containsKey(runtime.level())) {
            throw new IllegalStateException("Runtime is being copied: " + id);
        }
        if (!runtime.level().players().isEmpty()) {
            // The message lists each occupant as profile name/UUID.
            final String occupants = runtime.level().players().stream()
                .map(player -> player.getGameProfile().name() + "/" + player.getUUID())
                .collect(Collectors.joining(", "));
            throw new IllegalStateException("Cannot unload runtime " + id + " while occupied by [" + occupants + "]");
        }
        // Each stage advances the release state so a retry resumes where the last attempt failed
        if (runtime.releaseState == RuntimeReleaseState.ATTACHED) {
            this.lifecycle.unregister(runtime.key(), runtime.level());
            runtime.releaseState = RuntimeReleaseState.UNREGISTERED;
        }
        if (runtime.releaseState == RuntimeReleaseState.UNREGISTERED) {
            this.lifecycle.close(runtime.level());
            runtime.releaseState = RuntimeReleaseState.LEVEL_CLOSED;
        }
        if (runtime.releaseState == RuntimeReleaseState.LEVEL_CLOSED) {
            try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.STORAGE_CLOSE)) {
                runtime.storage().close();
            }
            runtime.releaseState = RuntimeReleaseState.STORAGE_CLOSED;
        }
        // Checked again just before the move: only the id's direct child of runtimeRoot may be
        // quarantined.
        final Path expected = this.runtimeDirectory(id).toAbsolutePath().normalize();
        if (!runtime.root().toAbsolutePath().normalize().equals(expected)) {
            throw new IllegalStateException("Invalid runtime directory: " + runtime.root());
        }
        // The returned quarantined path, not root, is what the deferred task deletes. The state
        // becomes QUARANTINED before removal from active, so a failed remove is logged in that
        // state.
        final Path quarantined = FileTreeOps.quarantine(runtime.root(), this.trashRoot);
        runtime.releaseState = RuntimeReleaseState.QUARANTINED;
        // Succeeds only if the map still holds this exact record.
        if (!this.active.remove(id, runtime)) {
            throw new IllegalStateException("Runtime registry changed while releasing " + id);
        }
        // Deletion failures are logged and swallowed and never reach the caller, because the
        // runtime is already released.
        this.io.runTimed(PerformanceStage.DEFERRED_CLEANUP, () -> FileTreeOps.deleteTree(quarantined))
            .exceptionally(failure -> {
                Veiled.LOGGER.warn("Deferred cleanup failed for {}", quarantined, failure);
                return null;
            });
        // Collected entries are purged first, then the closed level is held weakly. As long as it
        // is not collected, diagnostics keep counting it.
        if (TRACK_RELEASED_LEVELS) {
            this.reapReleasedLevels();
            this.releasedLevels.put(id, new ReleasedLevelReference(
                id,
                this.server.getTickCount(),
                runtime.level(),
                this.releasedLevelQueue
            ));
        }
    }

    /**
     * Drains every reference the garbage collector has enqueued. remove(key, value) keeps a newer
     * reference registered under the same id.
     */
    private void reapReleasedLevels() {
        ReleasedLevelReference reference;
        while ((reference = (ReleasedLevelReference) this.releasedLevelQueue.poll()) != null) {
            this.releasedLevels.remove(reference.runtimeId, reference);
        }
    }

    /**
     * registered counts the server's own levels that have runtime identifiers. Set beside
     * active.size(), it shows any mismatch between the server's level list and this registry.
     */
    DynamicWorldDiagnostics diagnostics(final int preparing, final String state) {
        if (TRACK_RELEASED_LEVELS) {
            this.reapReleasedLevels();
        }
        int registered = 0;
        for (final ServerLevel level : this.server.getAllLevels()) {
            if (RuntimeDimensionIds.isRuntime(level)) {
                ++registered;
            }
        }
        // One row per active runtime: release state, player count, loaded chunk count and whether
        // tickets are active.
        final var runtimes = this.active.entrySet().stream()
            .map(entry -> {
                final RuntimeLevel runtime = entry.getValue();
                return new DynamicWorldDiagnostics.RuntimeDiagnostic(
                    entry.getKey(),
                    runtime.releaseState.name(),
                    runtime.level().players().size(),
                    runtime.level().getChunkSource().getLoadedChunksCount(),
                    runtime.level().getChunkSource().hasActiveTickets()
                );
            })
            .toList();
        return new DynamicWorldDiagnostics(
            this.active.size(),
            preparing,
            this.sourceSnapshots.size(),
            registered,
            TRACK_RELEASED_LEVELS ? this.releasedLevels.size() : 0,
            runtimes,
            state
        );
    }

    /**
     * Throws for ids that were never attached or were already released. saveWorld and the
     * publisher rely on it.
     */
    RuntimeLevel requireRuntime(final String id) {
        final RuntimeLevel runtime = this.active.get(id);
        if (runtime == null) {
            throw new IllegalStateException("No runtime dimension lease: " + id);
        }
        return runtime;
    }

    /**
     * Never closes the server's primary storage. root is deleted only when its parent is
     * runtimeRoot and no active runtime uses it.
     */
    void closeFailedStorage(final LevelStorageSource.LevelStorageAccess storage, final Path root, final Throwable failure) {
        if (storage == ((MinecraftServerWorldAccess) this.server).veiled$storageAccess()) {
            return;
        }
        try {
            storage.safeClose();
        } catch (final Throwable cleanup) {
            failure.addSuppressed(cleanup);
        }
        // Keeps the directory of an already attached runtime. For example, when a duplicate id
        // fails after the first attach succeeded, both share runtimeDirectory(targetId).
        if (this.runtimeRoot.toAbsolutePath().normalize().equals(root.toAbsolutePath().normalize().getParent())
            && !this.isActiveRoot(root)) {
            this.scheduleDirectoryDeletion(root, failure);
        }
    }

    private boolean isActiveRoot(final Path root) {
        final Path normalized = root.toAbsolutePath().normalize();
        for (final RuntimeLevel runtime : this.active.values()) {
            if (runtime.root().toAbsolutePath().normalize().equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asynchronous: the suppressed exception is added to originalFailure later, possibly after
     * that failure was already thrown to the caller. root may still exist when this returns.
     */
    private void scheduleDirectoryDeletion(final Path root, final Throwable originalFailure) {
        this.io.run(() -> FileTreeOps.deleteTree(root)).exceptionally(failure -> {
            originalFailure.addSuppressed(failure);
            Veiled.LOGGER.warn("Could not clean failed runtime directory {}", root, failure);
            return null;
        });
    }
}
