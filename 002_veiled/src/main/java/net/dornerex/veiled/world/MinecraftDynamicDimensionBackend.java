/*
 * Creates, tracks and releases runtime dimensions cloned from a stored template, a loaded level, a
 * world directory on disk or a bare level stem, and publishes runtime levels back as template
 * revisions. A clone first waits for the startup wipe of leftover runtime files, then checks its
 * inputs on the server thread, copies files on the IO executor and attaches the new ServerLevel
 * back on the server thread. The bookkeeping maps (active, preparing, waitingClones,
 * cloneCancellations, sourceSnapshots) are updated from server-thread code paths, and most public
 * entry points check that they run there. A live level being copied has its saving suspended
 * through a counted snapshot hold until every copy ends. Shutdown cancels pending clones and waits
 * for them and the IO queue to finish.
 */
package net.dornerex.veiled.world;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.map.EditorWorldMutationTracker;
import net.dornerex.veiled.mixin.MinecraftServerWorldAccess;
import net.dornerex.veiled.server.VeiledOperationException;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class MinecraftDynamicDimensionBackend implements DynamicDimensionBackend {
    /**
     * Read once from a JVM system property. When true, each released level is kept through a weak
     * reference so diagnostics can count levels that have not yet been garbage collected after
     * release.
     */
    private static final boolean TRACK_RELEASED_LEVELS = Boolean.getBoolean("veiled.debug.runtime-retention");

    /**
     * The JVM enqueues a ReleasedLevelReference here once its level has been collected.
     * reapReleasedLevels drains the queue to drop the matching entries.
     */
    private final ReferenceQueue<ServerLevel> releasedLevelQueue = new ReferenceQueue<>();
    /**
     * Keyed by runtime id, so releasing the same id again replaces the older reference.
     */
    private final Map<String, ReleasedLevelReference> releasedLevels = new LinkedHashMap<>();

    /**
     * A weak reference that also records which runtime it belonged to and the server tick at which
     * it was released.
     */
    private static final class ReleasedLevelReference extends WeakReference<ServerLevel> {
        final String runtimeId;
        final long releasedAtTick;

        ReleasedLevelReference(
                String runtimeId,
                long releasedAtTick,
                ServerLevel level,
                ReferenceQueue<ServerLevel> queue
        ) {
            super(level, queue);
            this.runtimeId = runtimeId;
            this.releasedAtTick = releasedAtTick;
        }
    }
    /**
     * The release steps in the order releaseRuntime performs them. State moves forward only after
     * a step succeeds, so a deleteWorld retried after a failure resumes at the failed step instead
     * of unregistering or closing twice.
     */
    private enum RuntimeReleaseState {
        ATTACHED,
        UNREGISTERED,
        LEVEL_CLOSED,
        STORAGE_CLOSED,
        QUARANTINED
    }
    /**
     * One attached runtime dimension: its level, the storage access it writes through (closed only
     * after the level), its key, its folder and the stem it was built from.
     */
    private static final class RuntimeLevel {
        private final ServerLevel level;
        private final LevelStorageSource.LevelStorageAccess storage;
        private final ResourceKey<Level> key;
        private final Path root;
        private final String stemSourceId;
        private RuntimeReleaseState releaseState = RuntimeReleaseState.ATTACHED;
        private RuntimeLevel(
                ServerLevel level,
                LevelStorageSource.LevelStorageAccess storage,
                ResourceKey<Level> key,
                Path root,
                String stemSourceId
        ) {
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
     * Where a template revision's dimension files live and which level stem it needs.
     */
    private record TemplateSource(Path dimensionData, String stemSourceId) {
    }

    private final MinecraftServer server;
    private final Path runtimeRoot;
    /**
     * A sibling of the runtime folder. For example, a runtime root of veiled-worlds/runtime gives
     * veiled-worlds/trash. Released runtimes are quarantined here before deletion.
     */
    private final Path trashRoot;
    private final LevelStorageSource runtimeStorage;
    private final WorldTemplateStore templates;
    private final WorldTemplateStore matchTemplates;
    /**
     * Runtime id to attached level. Entries are added only in attachRuntime and removed on a
     * failed attach or at the end of releaseRuntime.
     */
    private final Map<String, RuntimeLevel> active = new HashMap<>();
    private final WorldIoExecutor io;
    private final ServerLevelLifecycle lifecycle;
    /**
     * Completes once the startup wipe has finished. Clones are chained on it, so a failed wipe
     * fails every clone, and templateState reports FAILED.
     */
    private final CompletableFuture<Void> recoveryReady;
    /**
     * Set by shutdown and never cleared, so the backend cannot be reused afterwards.
     */
    private boolean stopping;
    private final DimensionSnapshotCopier snapshots = new DimensionSnapshotCopier();
    /**
     * Ids whose clone has passed beginClone's first check but has not finished copying and
     * attaching.
     */
    private final Set<String> preparing = new HashSet<>();
    /**
     * Cancellation flags for clones in the copy or attach phase. The copy worker and the attach
     * step read them.
     */
    private final Map<String, AtomicBoolean> cloneCancellations = new HashMap<>();
    /**
     * Cancellation flags for clones still waiting on recovery. Entries are removed when the clone
     * future completes, whatever the outcome.
     */
    private final Map<String, AtomicBoolean> waitingClones = new HashMap<>();
    /**
     * Uses identity because the key is a specific level instance. It counts the copies currently
     * reading each level's files.
     */
    private final Map<ServerLevel, SourceSnapshot> sourceSnapshots = new IdentityHashMap<>();

    /**
     * Remembers the level's noSave value from before the first hold so the last release can
     * restore it.
     */
    private static final class SourceSnapshot {
        private final boolean noSave;
        /**
         * Starts at 1 for the hold that creates the entry.
         */
        private int readers = 1;

        private SourceSnapshot(boolean noSave) {
            this.noSave = noSave;
        }
    }

    /**
     * Uses the default layout under the game directory: veiled-worlds/templates for templates and
     * veiled-worlds/runtime for runtime worlds.
     */
    public MinecraftDynamicDimensionBackend(MinecraftServer server) {
        this(
                server,
                new MinecraftServerLevelLifecycle(server),
                new WorldTemplateStore(FabricLoader.getInstance().getGameDir().resolve("veiled-worlds").resolve("templates")),
                FabricLoader.getInstance().getGameDir().resolve("veiled-worlds").resolve("runtime")
        );
    }
    public MinecraftDynamicDimensionBackend(
            MinecraftServer server,
            ServerLevelLifecycle lifecycle,
            WorldTemplateStore templates,
            Path runtimeRoot
    ) {
        this(server, lifecycle, templates, runtimeRoot, new WorldIoExecutor());
    }
    MinecraftDynamicDimensionBackend(
            MinecraftServer server,
            ServerLevelLifecycle lifecycle,
            WorldTemplateStore templates,
            Path runtimeRoot,
            WorldIoExecutor io
    ) {
        this.server = server;
        this.lifecycle = lifecycle;
        this.runtimeRoot = runtimeRoot;
        this.trashRoot = runtimeRoot.resolveSibling("trash");
        this.templates = templates;
        // Match templates live in a separate store derived from the main one. Clones and publishes
        // choose between the two stores.
        this.matchTemplates = templates.matchVariants();
        this.io = io;
        // Rooted at runtimeRoot, so createAccess(targetId) opens the world folder
        // runtimeRoot/targetId, which is the same folder beginClone computes as root.
        this.runtimeStorage = LevelStorageSource.createDefault(runtimeRoot);
        // Leftover runtime worlds and trash from a previous run are wiped before any allocation
        this.recoveryReady = io.run(() -> {
            // Created first so the directory stream does not fail on the very first run.
            Files.createDirectories(runtimeRoot);
            try (DirectoryStream<Path> worlds = Files.newDirectoryStream(runtimeRoot)) {
                for (Path world : worlds) {
                    FileTreeOps.deleteTree(world);
                }
            }
            FileTreeOps.deleteTree(this.trashRoot);
        });
        // Only logs the failure. The future itself stays failed and keeps blocking allocation.
        this.recoveryReady.whenComplete((ignored, failure) -> {
            if (failure != null) {
                Veiled.LOGGER.error("Veiled runtime recovery failed; world allocation is blocked", failure);
            }
        });
    }
    /**
     * managedBlock keeps running server tasks while waiting. This is required because the clone
     * continues on the server executor; a plain join on the server thread would wait forever. join
     * then rethrows any failure wrapped in CompletionException.
     */
    @Override
    public ServerLevel cloneWorld(WorldSource source, String targetId) {
        CompletableFuture<ServerLevel> ready = this.cloneWorldAsync(source, targetId);
        this.server.managedBlock(ready::isDone);
        return ready.join();
    }

    @Override
    public CompletableFuture<ServerLevel> cloneWorldAsync(WorldSource source, String targetId) {
        this.requireServerThread();

        // Stopping is reported through a failed future, while a duplicate id throws straight away.
        if (this.stopping) {
            return CompletableFuture.failedFuture(new IllegalStateException("World backend is stopping"));
        }
        // All three maps are checked, so an id cannot be reused while it is waiting on recovery,
        // copying or attached.
        if (this.active.containsKey(targetId) || this.preparing.contains(targetId) || this.waitingClones.containsKey(targetId)) {
            throw new IllegalStateException("Runtime dimension already exists: " + targetId);
        }

        AtomicBoolean cancelled = new AtomicBoolean();
        // Registered before returning so cancelClone can flag the clone during the recovery wait.
        this.waitingClones.put(targetId, cancelled);
        // Runs on the server executor so that beginClone's server-thread check holds. A cancel
        // that arrives during the recovery wait stops the clone here, before any file is touched.
        return this.recoveryReady.thenComposeAsync(ignored -> {
            if (cancelled.get()) return CompletableFuture.failedFuture(new CancellationException(
                            "Runtime creation cancelled before recovery"
            ));
            return this.beginClone(source, targetId);
        }, this.server).whenCompleteAsync((level, failure) -> this.waitingClones.remove(targetId), this.server);
    }

    /**
     * Validates on the server thread, copies on the IO executor and attaches on the server thread.
     * It then clears preparing, the cancel flag and any snapshot hold once the returned future
     * settles.
     */
    private CompletableFuture<ServerLevel> beginClone(WorldSource source, String targetId) {
        this.requireServerThread();
        if (this.stopping) return CompletableFuture.failedFuture(
                new IllegalStateException("World backend is stopping")
        );
        // add returns false when the id is already being prepared, so this one test both detects a
        // duplicate and claims the id.
        if (this.active.containsKey(targetId) || !this.preparing.add(targetId)) {
            throw new IllegalStateException("Runtime dimension already exists: " + targetId);
        }
        AtomicBoolean cancelled = new AtomicBoolean();
        this.cloneCancellations.put(targetId, cancelled);

        try {
            Veiled.LOGGER.info("Creating runtime {} from {}", targetId, describe(source));
            // Looks the template up in the match or normal store, as the source requests. The
            // result is null when that revision does not exist.
            TemplateSource template = source instanceof WorldSource.Template ref
                    ? this.templateSource(ref.matchVariant() ? this.matchTemplates : this.templates, ref.templateId(), ref.revision()) : null;
            if (source instanceof WorldSource.Template ref && template == null) {
                throw new IllegalStateException("Missing map template revision: " + ref.templateId());
            }
            String stemSourceId = this.stemSourceId(source);
            ResourceKey<Level> sourceKey = levelKey(stemSourceId);

            Identifier targetIdentifier = RuntimeDimensionIds.create(targetId);
            ResourceKey<Level> targetKey = ResourceKey.create(Registries.DIMENSION, targetIdentifier);
            if (this.server.getLevel(targetKey) != null) {
                throw new IllegalStateException("Runtime dimension already exists: " + targetId);
            }

            // The stem is looked up under the same identifier as the source level key, so a source
            // id must name a registered level stem.
            ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, sourceKey.identifier());
            LevelStem stem = this.server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM).getValue(stemKey);

            if (stem == null) {
                throw new IllegalStateException("Unknown map dimension template: " + stemSourceId);
            }

            Path root = this.runtimeRoot.resolve(targetId);
            // Chooses the folder to copy from. A generated source yields null, so no files are
            // copied and the level starts from empty storage.
            Path sourceDimension = switch (source) {
                case WorldSource.Template ignored -> template.dimensionData();
                case WorldSource.ExistingLevel ignored -> {
                    ServerLevel level = this.server.getLevel(sourceKey);
                    if (level == null) {
                        throw VeiledOperationException.translated(
                                "error.veiled.world.level_unloaded",
                                sourceKey.identifier()
                        );
                    }
                    // The server's own save access, reached through a mixin accessor, gives the
                    // loaded level's dimension folder inside the main world save.
                    yield ((MinecraftServerWorldAccess) this.server).veiled$storageAccess().getDimensionPath(sourceKey);
                }
                case WorldSource.Directory directory -> validateWorldDirectory(directory.path());
                case WorldSource.Generated ignored -> null;
            };

            // Only a loaded level can keep saving while it is copied, so only that source is held.
            ServerLevel snapshotSource = source instanceof WorldSource.ExistingLevel
                    ? this.server.getLevel(sourceKey)
                    : null;
            // The hold is taken before the copy task is submitted, so the level is flushed and its
            // saving suspended for the whole copy.
            if (snapshotSource != null) this.holdSourceSnapshot(snapshotSource);
            CompletableFuture<ServerLevel> ready;
            try {
                // IO worker: verify the template, create the runtime folder and storage access,
                // then copy the dimension files.
                ready = this.io.supplyTimed(PerformanceStage.TEMPLATE_COPY, () -> {
                    LevelStorageSource.LevelStorageAccess storage = null;
                    try {
                        if (source instanceof WorldSource.Template ref) {
                            WorldTemplateStore sourceTemplates = ref.matchVariant() ? this.matchTemplates : this.templates;
                            // Only an editor opening that allows legacy templates may skip
                            // validation, and only when the revision has no manifest. Every other
                            // template must pass validation or the clone fails with the validation
                            // reason.
                            if (ref.allowLegacyEditor() && !sourceTemplates.hasManifest(ref.templateId(), ref.revision())) {
                                Veiled.LOGGER.warn(
                                        "Opening legacy template {}@{} for editing without an integrity manifest; save a new revision before playing",
                                        ref.templateId(),
                                        ref.revision()
                                );
                            } else try (PerformanceTimer.Scope timer = PerformanceTimer.start(
                                    PerformanceStage.TEMPLATE_VERIFY
                            )) {
                                WorldTemplateStore.TemplateValidation validation =
                                        sourceTemplates.validate(ref.templateId(), ref.revision(), true);
                                if (!validation.valid()) {
                                    throw new IOException(validation.reason());
                                }
                            }
                        }
                        Files.createDirectories(root);
                        // From here on the opened access must be closed on every failure, which
                        // the catch below does.
                        storage = this.runtimeStorage.createAccess(targetId);
                        // Checked after opening storage and before the potentially long copy.
                        if (cancelled.get()) {
                            throw new CancellationException("Runtime creation cancelled");
                        }
                        if (sourceDimension != null) {
                            // Given the cancel flag so the copy can stop partway through.
                            this.snapshots.copyDimension(
                                    sourceDimension,
                                    storage.getDimensionPath(targetKey),
                                    cancelled::get
                            );
                        }
                        return storage;
                    } catch (Throwable throwable) {
                        if (storage != null) {
                            try {
                                storage.safeClose();
                            } catch (Throwable closeFailure) {
                                throwable.addSuppressed(closeFailure);
                            }
                        }
                        try {
                            FileTreeOps.deleteTree(root);
                        } catch (Throwable deleteFailure) {
                            throwable.addSuppressed(deleteFailure);
                        }
                        throw new CompletionException(throwable);
                    }
                }).thenApplyAsync(storage -> {
                    // Runs on the server thread after the copy. A cancel that arrived during the
                    // copy is honoured here before any level is created.
                    if (cancelled.get()) {
                        CancellationException failure = new CancellationException("Runtime creation cancelled");
                        try {
                            storage.safeClose();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                        // Deletion runs on the IO executor so the server thread does not wait on
                        // the file system.
                        this.scheduleDirectoryDeletion(root, failure);
                        throw failure;
                    }
                    return this.attachRuntime(targetId, storage, targetKey, stem, root, stemSourceId);
                }, this.server);
            } catch (Throwable throwable) {
                if (snapshotSource != null) this.releaseSourceSnapshot(snapshotSource);
                throw throwable;
            }
            // Clears the bookkeeping on the server thread after success, failure or cancellation.
            // The returned future still carries the original result or failure.
            return ready.whenCompleteAsync((ignored, failure) -> {
                this.preparing.remove(targetId);
                this.cloneCancellations.remove(targetId);
                if (snapshotSource != null) this.releaseSourceSnapshot(snapshotSource);
            }, this.server);
        } catch (Throwable throwable) {
            this.preparing.remove(targetId);
            this.cloneCancellations.remove(targetId);
            if (throwable instanceof RuntimeException runtimeException) throw runtimeException;
            if (throwable instanceof Error error) throw error;
            throw new IllegalStateException(throwable);
        }
    }

    @Override
    public void cancelClone(String runtimeId) {
        this.requireServerThread();
        AtomicBoolean cancelled = this.cloneCancellations.get(runtimeId);
        if (cancelled != null) cancelled.set(true);
        cancelled = this.waitingClones.get(runtimeId);
        if (cancelled != null) cancelled.set(true);
    }

    /**
     * Creates the level through the lifecycle, records it as active, then writes the server's
     * world data into the runtime storage. Any failure undoes these steps in reverse order and
     * schedules the folder for deletion.
     */
    private ServerLevel attachRuntime(
            String targetId,
            LevelStorageSource.LevelStorageAccess storage,
            ResourceKey<Level> targetKey,
            LevelStem stem,
            Path root,
            String stemSourceId
    ) {
        this.requireServerThread();
        ServerLevel attached = null;
        try {
            ServerLevel level;
            try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.DIMENSION_ATTACH)) {
                level = this.lifecycle.attach(storage, targetKey, stem);
            }
            attached = level;
            this.active.put(targetId, new RuntimeLevel(attached, storage, targetKey, root, stemSourceId));
            // Writes the server's world data into the runtime's own storage.
            storage.saveDataTag(this.server.getWorldData());
            return attached;
        } catch (Throwable throwable) {
            // Removes the entry in case the put succeeded and the data-tag write then failed.
            this.active.remove(targetId);
            if (attached != null) {
                try {
                    // Unregisters before closing, the same order releaseRuntime uses. Cleanup
                    // errors are attached to the original failure.
                    this.lifecycle.unregister(targetKey, attached);
                } catch (Throwable unregisterFailure) {
                    throwable.addSuppressed(unregisterFailure);
                }
                try {
                    this.lifecycle.close(attached);
                } catch (Throwable closeFailure) {
                    throwable.addSuppressed(closeFailure);
                }
            }
            try {
                storage.safeClose();
            } catch (Throwable closeFailure) {
                throwable.addSuppressed(closeFailure);
            }
            this.scheduleDirectoryDeletion(root, throwable);
            if (throwable instanceof RuntimeException runtimeException) throw runtimeException;
            if (throwable instanceof Error error) throw error;
            throw new IllegalStateException(throwable);
        }
    }

    // Flushes the level and suspends its saving while readers copy its files; nested holds are counted
    private void holdSourceSnapshot(ServerLevel level) {
        SourceSnapshot existing = this.sourceSnapshots.get(level);
        if (existing != null) {
            existing.readers++;
            return;
        }
        // Protection is undone if the save throws, so a failed hold leaves neither protection nor
        // a snapshot entry behind.
        EditorWorldMutationTracker.protect(level);
        try {
            // Flushes the level so the files on disk are complete before anyone copies them.
            level.save(null, true, false);
        } catch (RuntimeException | Error throwable) {
            EditorWorldMutationTracker.unprotect(level);
            throw throwable;
        }
        // Records the prior noSave value before forcing it on. A level that was already noSave
        // stays noSave after release.
        this.sourceSnapshots.put(level, new SourceSnapshot(level.noSave));
        level.noSave = true;
    }

    /**
     * Must be called once for each hold. For example, two concurrent copies raise readers to 2;
     * the first release leaves it at 1 with nothing restored, and the second restores noSave and
     * removes protection.
     */
    private void releaseSourceSnapshot(ServerLevel level) {
        SourceSnapshot snapshot = this.sourceSnapshots.get(level);
        if (--snapshot.readers != 0) return;
        level.noSave = snapshot.noSave;
        this.sourceSnapshots.remove(level);
        EditorWorldMutationTracker.unprotect(level);
    }
    @Override
    public void saveWorld(String id) {
        try {
            this.requireServerThread();
            RuntimeLevel runtime = this.requireRuntime(id);
            // A save during a copy would bypass the suspended saving and change files mid-copy.
            if (this.sourceSnapshots.containsKey(runtime.level())) {
                throw new IllegalStateException("Runtime is being copied: " + id);
            }
            runtime.level().save(null, true, false);
            runtime.storage().saveDataTag(this.server.getWorldData());
        } catch (Throwable throwable) {
            if (throwable instanceof RuntimeException runtimeException) throw runtimeException;
            if (throwable instanceof Error error) throw error;
            throw new IllegalStateException(throwable);
        }
    }
    @Override
    public void deleteWorld(String id) {
        // An unknown id returns quietly, before the thread check.
        RuntimeLevel runtime = this.active.get(id);
        if (runtime == null) return;
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.RUNTIME_RELEASE)) {
            this.requireServerThread();
            this.releaseRuntime(id, runtime);
        } catch (Throwable throwable) {
            // Logs the release state reached, which is where a retried deleteWorld will resume.
            Veiled.LOGGER.error(
                    "Failed to release Veiled runtime {} while in state {}",
                    id,
                    runtime.releaseState,
                    throwable
            );
            if (throwable instanceof RuntimeException runtimeException) throw runtimeException;
            if (throwable instanceof Error error) throw error;
            throw new IllegalStateException(throwable);
        }
    }

    /**
     * Refuses while the level is being copied or has players. Otherwise it walks the release
     * states in order and hands the files to deferred deletion.
     */
    private void releaseRuntime(String id, RuntimeLevel runtime) throws IOException {
        if (this.sourceSnapshots.containsKey(runtime.level())) {
            throw new IllegalStateException("Runtime is being copied: " + id);
        }
        if (!runtime.level().players().isEmpty()) {
            // Each occupant is listed as name/UUID, joined with commas.
            String occupants = runtime.level().players().stream()
                    .map(player -> player.getGameProfile().name() + "/" + player.getUUID())
                    .collect(Collectors.joining(", "));
            throw new IllegalStateException(
                    "Cannot unload runtime " + id + " while occupied by [" + occupants + "]"
            );
        }
        // Each step is skipped if an earlier, partly failed call already completed it.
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
                // Closed only after the level, since the level writes through this storage.
                runtime.storage().close();
            }
            runtime.releaseState = RuntimeReleaseState.STORAGE_CLOSED;
        }
        // The quarantined path returned under the trash root is what the deferred task deletes.
        // Anything left there is wiped by the startup recovery of the next run.
        Path quarantined = FileTreeOps.quarantine(runtime.root(), this.trashRoot);
        runtime.releaseState = RuntimeReleaseState.QUARANTINED;
        // Two-argument remove succeeds only if the id still maps to this same runtime object.
        if (!this.active.remove(id, runtime)) {
            throw new IllegalStateException("Runtime registry changed while releasing " + id);
        }
        // Deletion runs off the server thread, and its failure is only logged.
        this.io.runTimed(
                PerformanceStage.DEFERRED_CLEANUP,
                () -> FileTreeOps.deleteTree(quarantined)
        ).exceptionally(failure -> {
            Veiled.LOGGER.warn("Deferred cleanup failed for {}", quarantined, failure);
            return null;
        });
        // Collected entries are reaped first, then the released level is tracked weakly so
        // diagnostics can show whether it is still reachable.
        if (TRACK_RELEASED_LEVELS) {
            this.reapReleasedLevels();
            this.releasedLevels.put(
                    id,
                    new ReleasedLevelReference(
                            id,
                            this.server.getTickCount(),
                            runtime.level(),
                            this.releasedLevelQueue
                    )
            );
        }
    }
    @Override
    public void shutdown() {
        this.requireServerThread();
        this.stopping = true;
        this.cloneCancellations.values().forEach(flag -> flag.set(true));
        this.waitingClones.values().forEach(flag -> flag.set(true));
        this.server.managedBlock(
                () -> this.waitingClones.isEmpty()
                && this.preparing.isEmpty()
                && this.sourceSnapshots.isEmpty()
        );
        CompletableFuture<Void> drained = this.io.drain();
        this.server.managedBlock(drained::isDone);
        drained.handle((ignored, failure) -> null).join();
    }
    private void reapReleasedLevels() {
        ReleasedLevelReference reference;
        // Removes an entry only if it is still this reference, so a newer release under the same
        // id is kept.
        while ((reference = (ReleasedLevelReference) this.releasedLevelQueue.poll()) != null) {
            this.releasedLevels.remove(reference.runtimeId, reference);
        }
    }
    @Override
    public DynamicWorldDiagnostics diagnostics() {
        this.requireServerThread();
        if (TRACK_RELEASED_LEVELS) this.reapReleasedLevels();
        // Counts every server level that RuntimeDimensionIds recognises as a runtime dimension,
        // whether or not this backend tracks it.
        int registered = 0;
        for (ServerLevel level : this.server.getAllLevels()) {
            if (RuntimeDimensionIds.isRuntime(level)) {
                registered++;
            }
        }
        List<DynamicWorldDiagnostics.RuntimeDiagnostic> runtimes = this.active.entrySet()
                .stream()
                .map(entry -> {
                    RuntimeLevel runtime = entry.getValue();
                    return new DynamicWorldDiagnostics.RuntimeDiagnostic(
                            entry.getKey(),
                            runtime.releaseState.name(),
                            runtime.level().players().size(),
                            runtime.level().getChunkSource().getLoadedChunksCount(),
                            runtime.level().getChunkSource().hasActiveTickets()
                    );
                })
                .toList();
        // Status precedence: STOPPING first, then FAILED if recovery failed, then READY once
        // recovery is done, otherwise RECOVERING.
        return new DynamicWorldDiagnostics(
                this.active.size(),
                this.preparing.size(),
                this.sourceSnapshots.size(),
                registered,
                TRACK_RELEASED_LEVELS ? this.releasedLevels.size() : 0,
                runtimes,
                this.stopping
                ? "STOPPING"
                : this.recoveryReady.isCompletedExceptionally()
                        ? "FAILED"
                        : this.recoveryReady.isDone() ? "READY" : "RECOVERING"
        );
    }
    @Override
    public void publishTemplateRevision(String targetId, long revision, String sourceId) {
        try {
            this.requireServerThread();
            RuntimeLevel source = this.requireRuntime(sourceId);
            this.saveWorld(sourceId);
            this.templates.publish(
                    targetId,
                    revision,
                    source.storage().getDimensionPath(source.key()),
                    source.stemSourceId()
            );
        } catch (Throwable throwable) {
            if (throwable instanceof RuntimeException runtimeException) throw runtimeException;
            if (throwable instanceof Error error) throw error;
            throw new IllegalStateException(throwable);
        }
    }

    @Override
    public void deleteTemplateRevision(String templateId, long revision) {
        // Removes the revision from both the normal and the match store.
        this.templates.delete(templateId, revision);
        this.matchTemplates.delete(templateId, revision);
    }

    @Override
    public boolean hasMatchTemplate(String id, long revision) {
        return this.matchTemplates.exists(id, revision);
    }

    @Override
    public CompletableFuture<Void> publishMatchTemplateAsync(String id, long revision, String source) {
        return this.publishTemplateRevisionAsync(id, revision, source, this.matchTemplates);
    }

    @Override
    public CompletableFuture<Void> publishTemplateRevisionAsync(
            String targetId,
            long revision,
            String sourceId
    ) {
        return this.publishTemplateRevisionAsync(targetId, revision, sourceId, this.templates);
    }

    /**
     * Flushes the runtime and suspends its saving, stores the world data, then copies the
     * dimension into the destination store on the IO executor. The hold is released on the server
     * thread when the copy ends, whether it succeeds or fails.
     */
    private CompletableFuture<Void> publishTemplateRevisionAsync(
            String targetId,
            long revision,
            String sourceId,
            WorldTemplateStore destination
    ) {
        this.requireServerThread();
        RuntimeLevel source = this.requireRuntime(sourceId);
        // Rejected explicitly, because a second hold would otherwise just nest and allow two
        // copies at once.
        if (this.sourceSnapshots.containsKey(source.level())) {
            throw new IllegalStateException("Runtime is already being copied: " + sourceId);
        }
        long flushStart = System.nanoTime();
        this.holdSourceSnapshot(source.level());
        try {
            source.storage().saveDataTag(this.server.getWorldData());
            Path dimension = source.storage().getDimensionPath(source.key());
            String stemSourceId = source.stemSourceId();
            Veiled.LOGGER.info(
                    "Template {} world flushing completed in {} ms",
                    targetId,
                    (System.nanoTime() - flushStart) / 1_000_000.0
            );
            // Recorded flush time covers the snapshot save and the data-tag write.
            PerformanceRegistry.shared.record(PerformanceStage.TEMPLATE_FLUSH, System.nanoTime() - flushStart);
            return this.io.runTimed(PerformanceStage.TEMPLATE_COPY, () -> {
                long start = System.nanoTime();
                // Ten minutes, which is 600,000,000,000 ns, measured from when the IO worker
                // starts rather than from the flush. The abort check also stops the copy if the
                // worker thread is interrupted.
                long timeout = Duration.ofMinutes(10).toNanos();
                destination.publish(
                        targetId,
                        revision,
                        dimension,
                        stemSourceId,
                        () -> Thread.currentThread().isInterrupted()
                                || System.nanoTime() - start > timeout
                );
                Veiled.LOGGER.info(
                        "Template {} copying completed in {} ms",
                        targetId,
                        (System.nanoTime() - start) / 1_000_000.0
                );
            }).whenCompleteAsync((ignored, failure) -> this.releaseSourceSnapshot(source.level()), this.server);
        } catch (RuntimeException | Error throwable) {
            this.releaseSourceSnapshot(source.level());
            throw throwable;
        }
    }

    @Override
    public java.util.Set<Long> templateRevisions(String templateId) {
        return this.templates.revisions(templateId);
    }

    @Override
    public WorldState templateState(String id, long revision) {
        return this.templateState(id, revision, false);
    }

    @Override
    public WorldState templateState(String id, long revision, boolean allowLegacyEditor) {
        try {
            if (this.recoveryReady.isCompletedExceptionally() || this.stopping) return WorldState.FAILED;
            if (!this.recoveryReady.isDone()) return WorldState.UNAVAILABLE;
            if (this.templates.exists(id, revision)
                    && (!allowLegacyEditor || this.templates.hasManifest(id, revision))
                    && !this.templates.validate(id, revision).valid()) {
                return WorldState.FAILED;
            }
            TemplateSource source = this.templateSource(id, revision);
            if (source == null) return WorldState.UNAVAILABLE;
            return this.hasStem(source.stemSourceId()) ? WorldState.AVAILABLE : WorldState.UNAVAILABLE;
        } catch (RuntimeException exception) {
            // Any unexpected runtime error counts as FAILED rather than propagating.
            Veiled.LOGGER.error("Failed to inspect template {}@{}", id, revision, exception);
            return WorldState.FAILED;
        }
    }

    private RuntimeLevel requireRuntime(String id) {
        RuntimeLevel runtime = this.active.get(id);
        if (runtime == null) {
            throw new IllegalStateException("No runtime dimension lease: " + id);
        }
        return runtime;
    }

    private TemplateSource templateSource(String id, long revision) {
        return this.templateSource(this.templates, id, revision);
    }
    private TemplateSource templateSource(WorldTemplateStore store, String id, long revision) {
        // Missing revisions give null instead of throwing, so each caller chooses its own error or
        // state.
        if (!store.exists(id, revision)) {
            return null;
        }
        WorldTemplateStore.TemplateDescriptor descriptor = store.require(id, revision);
        return new TemplateSource(descriptor.dimension(), descriptor.stemSourceId());
    }
    /**
     * Template stems are read from the normal store. Other sources carry their stem id directly.
     */
    private String stemSourceId(WorldSource source) {
        return switch (source) {
            case WorldSource.Template template -> this
                    .templates
                    .require(template.templateId(), template.revision())
                    .stemSourceId();
            case WorldSource.ExistingLevel existing -> existing.levelId();
            case WorldSource.Directory directory -> directory.stemSourceId();
            case WorldSource.Generated generated -> generated.stemSourceId();
        };
    }
    /**
     * toRealPath resolves symlinks and throws if the path does not exist. Relative paths are
     * resolved against the game directory. The result must stay inside the game directory and
     * contain a level.dat file and a region folder. For example, ../other resolves outside the
     * game directory and is rejected.
     */
    private Path validateWorldDirectory(Path requested) throws IOException {
        Path serverFolder = FabricLoader.getInstance().getGameDir().toRealPath();
        Path world = requested.isAbsolute()
                ? requested.toRealPath()
                : serverFolder.resolve(requested).toRealPath();
        if (!world.startsWith(serverFolder)) {
            throw VeiledOperationException.translated(
                    "error.veiled.world.import_outside_server",
                    requested
            );
        }
        if (!Files.isRegularFile(world.resolve("level.dat"))) {
            throw VeiledOperationException.translated(
                    "error.veiled.world.import_level_missing",
                    requested
            );
        }
        if (!Files.isDirectory(world.resolve("region"))) {
            throw VeiledOperationException.translated(
                    "error.veiled.world.import_regions_missing",
                    requested
            );
        }
        return world;
    }
    /**
     * Builds the human-readable source text used in the creation log line.
     */
    private static String describe(WorldSource source) {
        return switch (source) {
            case WorldSource.Template template -> "template "
                    + template.templateId()
                    + "@"
                    + template.revision();
            case WorldSource.ExistingLevel level -> "loaded level " + level.levelId();
            case WorldSource.Directory directory -> "world directory " + directory.path();
            case WorldSource.Generated generated -> "generated stem " + generated.stemSourceId();
        };
    }
    /**
     * A malformed id makes Identifier.parse throw, which is treated as a missing stem.
     */
    private boolean hasStem(String id) {
        try {
            ResourceKey<LevelStem> key = ResourceKey.create(
                    Registries.LEVEL_STEM,
                    Identifier.parse(id)
            );
            return this.server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM).getValue(key) != null;
        } catch (RuntimeException exception) {
            return false;
        }
    }
    private void requireServerThread() {
        if (!this.server.isSameThread()) {
            throw new IllegalStateException("World lifecycle must run on the server thread");
        }
    }
    /**
     * Deletion runs on the IO executor. If it fails, the error is attached as suppressed to the
     * failure that caused the cleanup and is logged.
     */
    private void scheduleDirectoryDeletion(Path root, Throwable originalFailure) {
        this.io.run(() -> FileTreeOps.deleteTree(root))
                .exceptionally(failure -> {
                    originalFailure.addSuppressed(failure);
                    Veiled.LOGGER.warn("Could not clean failed runtime directory {}", root, failure);
                    return null;
                });
    }
    /**
     * Turns a stem or level id into a dimension key. Identifier.parse throws on a malformed id.
     */
    private static ResourceKey<Level> levelKey(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }
}
