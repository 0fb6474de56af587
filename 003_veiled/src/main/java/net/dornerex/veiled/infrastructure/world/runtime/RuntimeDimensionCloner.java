/*
 * Creates runtime dimensions by copying a source into a new storage folder and attaching it as a
 * server level. The source is a stored template revision, a loaded level, or a world folder under
 * the game directory; a generated source copies nothing. cloneWorldAsync reserves the id in
 * waitingClones and waits for recoveryReady. beginClone then adds the id to preparing, verifies
 * the template and copies files on the I/O executor, and attaches the result on the server thread.
 * One AtomicBoolean per clone carries cancellation from cancelClone or stop into every stage. A
 * level that finishes after its caller cancelled is parked in cancelledReleases and deleted
 * through the registry, with failed deletions retried on later calls.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.mixin.persistence.MinecraftServerWorldAccess;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Owns asynchronous clone orchestration and settlement. */
final class RuntimeDimensionCloner {
    private final MinecraftServer server;
    private final RuntimeLevelRegistry runtimes;
    private final WorldTemplateStore templates;
    private final WorldTemplateStore matchTemplates;
    private final WorldIoExecutor io;
    private final CompletableFuture<Void> recoveryReady;
    private final LevelStorageSource runtimeStorage;
    /**
     * Set by stop and never cleared, so after stop every new clone fails.
     */
    private boolean stopping;
    /**
     * Levels that finished attaching after their caller had cancelled, keyed by runtime id,
     * waiting to be deleted by retryCancelledReleases.
     */
    private final Map<String, ServerLevel> cancelledReleases = new HashMap<>();
    private final DimensionSnapshotCopier dimensionCopier = new DimensionSnapshotCopier();
    /**
     * Ids whose clone has started in beginClone but whose prepared chain has not yet settled.
     */
    private final Set<String> preparing = new HashSet<>();
    /**
     * Cancellation flag for each id in preparing, so that cancelClone and stop reach a copy that
     * is already running.
     */
    private final Map<String, AtomicBoolean> cloneCancellations = new HashMap<>();
    /**
     * Ids reserved by cloneWorldAsync until the result is settled; the flag is the same object
     * that beginClone later stores in cloneCancellations.
     */
    private final Map<String, AtomicBoolean> waitingClones = new HashMap<>();

    RuntimeDimensionCloner(
        MinecraftServer server,
        RuntimeLevelRegistry runtimes,
        WorldTemplateStore templates,
        WorldTemplateStore matchTemplates,
        WorldIoExecutor io,
        CompletableFuture<Void> recoveryReady,
        Path runtimeRoot
    ) {
        this.server = server;
        this.runtimes = runtimes;
        this.templates = templates;
        this.matchTemplates = matchTemplates;
        this.io = io;
        this.recoveryReady = recoveryReady;
        this.runtimeStorage = LevelStorageSource.createDefault(runtimeRoot);
    }

    /**
     * When the backend is stopping, the caller gets a failed future; a duplicate id throws to the
     * caller immediately instead.
     */
    CompletableFuture<ServerLevel> cloneWorldAsync(
        WorldSource source,
        String destinationWorldId
    ) {
        RuntimeServerThread.require(server);
        if (stopping)
            return CompletableFuture.failedFuture(new IllegalStateException(
                "World backend is stopping"
            ));
        // Together these three checks cover an id that is already registered, one that is being
        // copied, and one that is still waiting for recovery.
        if (runtimes.contains(destinationWorldId) || preparing.contains(
            destinationWorldId
        ) || waitingClones.containsKey(destinationWorldId))
            throw new IllegalStateException(
                "Runtime dimension already exists: " + destinationWorldId
            );
        var waitingCancelled = new AtomicBoolean();
        waitingClones.put(destinationWorldId, waitingCancelled);
        var result = new CompletableFuture<ServerLevel>();
        // Cancelling the returned future only raises the flag; the work underneath continues until
        // one of its stages checks the flag.
        result.whenComplete((ignored, failure) -> {
            if (result.isCancelled())
                waitingCancelled.set(true);
        });
        // Passing the server as executor runs this continuation on the server thread, which
        // beginClone requires.
        var ready = recoveryReady.thenComposeAsync(ignored -> {
            if (waitingCancelled.get())
                return CompletableFuture.failedFuture(new CancellationException(
                    "Runtime creation cancelled before recovery"
                ));
            return beginClone(source, destinationWorldId, waitingCancelled);
        }, server);
        // The result is settled on the server thread. If a level arrives but the caller cancelled,
        // or the result can no longer be completed, the level is parked in cancelledReleases for
        // deletion rather than handed out.
        ready.whenCompleteAsync((level, failure) -> {
            if (failure != null) {
                result.completeExceptionally(failure);
            } else if (waitingCancelled.get() || !result.complete(level)) {
                result.completeExceptionally(new CancellationException(
                    "Runtime creation cancelled"
                ));
                cancelledReleases.put(destinationWorldId, level);
                retryCancelledReleases();
            }
            // The conditional remove leaves the entry in place if it was replaced by a newer entry
            // for the same id.
            waitingClones.remove(destinationWorldId, waitingCancelled);
        }, server);
        return result;
    }

    private CompletableFuture<ServerLevel> beginClone(
        WorldSource source,
        String destinationWorldId,
        AtomicBoolean cancelled
    ) {
        RuntimeServerThread.require(server);
        if (stopping)
            return CompletableFuture.failedFuture(new IllegalStateException(
                "World backend is stopping"
            ));
        // preparing.add returns false for an id already being prepared, which makes it the
        // reservation. This throw comes before the try, so the other clone's reservation is not
        // removed.
        if (runtimes.contains(destinationWorldId) || !preparing.add(destinationWorldId))
            throw new IllegalStateException(
                "Runtime dimension already exists: " + destinationWorldId
            );
        cloneCancellations.put(destinationWorldId, cancelled);
        try {
            Veiled.LOGGER.info(
                "Creating runtime {} from {}",
                destinationWorldId,
                describe(source)
            );
            // The template revision is looked up on the server thread, so a missing revision fails
            // before any I/O starts.
            var sourceTemplate = source instanceof WorldSource.Template template
                ? RuntimeTemplateSource.find(
                sourceTemplates(template),
                template.templateId(),
                template.revision()
            )
                : null;
            if (source instanceof WorldSource.Template template && sourceTemplate == null)
                throw new IllegalStateException(
                    "Missing map template revision: " + template.templateId()
                );
            var stemId = stemSourceId(source);
            var stemDimension = levelKey(stemId);
            var destinationId = RuntimeDimensionIds.create(destinationWorldId);
            var destinationDimension = ResourceKey.create(
                Registries.DIMENSION,
                destinationId
            );
            if (server.getLevel(destinationDimension) != null)
                throw new IllegalStateException(
                    "Runtime dimension already exists: " + destinationWorldId
                );
            // The stem key uses the same identifier as the source level key. For example,
            // "minecraft:the_nether" gives a dimension key and a level-stem key with that
            // identifier.
            var stemKey = ResourceKey.create(
                Registries.LEVEL_STEM,
                stemDimension.identifier()
            );
            var stem = server.registryAccess()
                .lookupOrThrow(Registries.LEVEL_STEM)
                .getValue(stemKey);
            if (stem == null)
                throw new IllegalStateException(
                    "Unknown map dimension template: " +
                    stemId
                );
            var destinationRoot = runtimes.runtimeDirectory(destinationWorldId);
            // This is the folder to copy from: the template's dimension data, the loaded level's
            // folder in the server save, or a validated real directory. It is null for a generated
            // source, so nothing is copied and the destination starts empty.
            var sourceStorage = switch (source) {
                case WorldSource.Template ignored -> sourceTemplate.dimensionData();
                case WorldSource.ExistingLevel ignored -> {
                    var sourceLevel = server.getLevel(stemDimension);
                    if (sourceLevel == null)
                        throw VeiledOperationException.translated(
                            "error.veiled.world.level_unloaded",
                            stemDimension.identifier()
                        );
                    yield ((MinecraftServerWorldAccess) server).veiled$storageAccess()
                        .getDimensionPath(stemDimension);
                }
                case WorldSource.Directory directory -> validateWorldDirectory(
                    directory.path()
                );
                case WorldSource.Generated ignored -> null;
            };
            // The snapshot hold on a loaded source level lasts until the chain settles, and it is
            // released on every exit path below.
            var snapshotSource = source instanceof WorldSource.ExistingLevel
                    ? server.getLevel(stemDimension)
                    : null;
            if (snapshotSource != null)
                runtimes.holdSourceSnapshot(snapshotSource);
            CompletableFuture<ServerLevel> prepared;
            try {
                // This lets a stage that runs after the worker see storage the worker opened, even
                // when the copy's completion has failed.
                var storageReference = new AtomicReference<LevelStorageSource.LevelStorageAccess>();
                var copy = io.submitTimed(PerformanceStage.TEMPLATE_COPY, () -> {
                    LevelStorageSource.LevelStorageAccess storage = null;
                    try {
                        if (
                            source instanceof WorldSource.Template template
                        ) {
                            var sourceStore = sourceTemplates(template);
                            // A legacy template without a manifest skips validation only when
                            // editing is allowed; every other template is validated before
                            // anything is copied.
                            if (template.allowLegacyEditor() && !sourceStore.hasManifest(
                                template.templateId(),
                                template.revision()
                            )) {
                                Veiled.LOGGER.warn(
                                    "Opening legacy template {}@{} for editing without " +
                                    "an integrity manifest; save a new revision before playing",
                                    template.templateId(),
                                    template.revision()
                                );
                            } else {
                                try (var ignored = PerformanceTimer.start(
                                    PerformanceStage.TEMPLATE_VERIFY
                                )) {
                                    var validation = sourceStore.validate(
                                        template.templateId(),
                                        template.revision(),
                                        true
                                    );
                                    // A failed validation is thrown as IOException, so it goes
                                    // through the same cleanup as a failed copy.
                                    if (!validation.valid())
                                        throw new IOException(validation.reason());
                                }
                            }
                        }
                        Files.createDirectories(destinationRoot);
                        storage = runtimeStorage.createAccess(
                            destinationWorldId
                        );
                        // The flag is checked before and after the copy, and the copier also polls
                        // it, so a cancellation stops the work at the next check.
                        if (cancelled.get())
                            throw new CancellationException(
                                "Runtime creation cancelled"
                            );
                        if (sourceStorage != null)
                            dimensionCopier.copyDimension(
                                sourceStorage,
                                storage.getDimensionPath(destinationDimension),
                                cancelled::get
                            );
                        if (cancelled.get())
                            throw new CancellationException(
                                "Runtime creation cancelled"
                            );
                        // Set only when the worker returns normally, so a non-null value later
                        // means storage exists that the failed completion will never pass on.
                        storageReference.set(storage);
                        return storage;
                    } catch (Throwable failure) {
                        if (storage != null)
                            try {
                                storage.safeClose();
                            } catch (Throwable cleanup) {
                                failure.addSuppressed(cleanup);
                            }
                        // Creation may have failed before storage was opened; the destination
                        // directory is removed either way.
                        try {
                            FileTreeOps.deleteTree(destinationRoot);
                        } catch (Throwable cleanup) {
                            failure.addSuppressed(cleanup);
                        }
                        throw new CompletionException(failure);
                    }
                });
                // Any failure of the copy also raises the cancellation flag, so the outer result
                // and later stages treat the clone as cancelled.
                copy.completion().whenComplete((ignored, failure) -> {
                    if (failure != null)
                        cancelled.set(true);
                });
                // Chaining on workerFinished first means the cleanup below sees storageReference
                // as the worker left it. It closes and deletes storage that the worker produced
                // but that the failed completion would otherwise leave open.
                prepared = copy.workerFinished().thenCompose(ignored -> {
                    if (copy.completion().isCompletedExceptionally()) {
                        var failedStorage = storageReference.get();
                        if (failedStorage != null) {
                            try {
                                failedStorage.safeClose();
                            } catch (Throwable failure) {
                                Veiled.LOGGER.warn(
                                    "Could not close failed runtime storage {}",
                                    destinationRoot,
                                    failure
                                );
                            }
                            try {
                                FileTreeOps.deleteTree(destinationRoot);
                            } catch (Throwable failure) {
                                Veiled.LOGGER.warn(
                                    "Could not clean failed runtime directory {}",
                                    destinationRoot,
                                    failure
                                );
                            }
                        }
                    }
                    // Returning the completion passes its outcome on: the storage, or the failure.
                    return copy.completion();
                }).thenApplyAsync(storage -> {
                    // The flag is checked once more on the server thread, because a cancellation
                    // that arrives after the copy must not attach a level.
                    if (cancelled.get()) {
                        var failure = new CancellationException(
                            "Runtime creation cancelled"
                        );
                        runtimes.closeFailedStorage(storage, destinationRoot, failure);
                        throw failure;
                    }
                    return runtimes.attachRuntime(
                        destinationWorldId,
                        storage,
                        destinationDimension,
                        stem,
                        destinationRoot,
                        stemId
                    );
                }, server);
            } catch (Throwable failure) {
                if (snapshotSource != null)
                    runtimes.releaseSourceSnapshot(snapshotSource);
                throw failure;
            }
            // Bookkeeping is cleared on the server thread, and the caller receives this stage, so
            // by the time the result is seen, preparing no longer holds the id and isSettled
            // reflects it.
            return prepared.whenCompleteAsync((ignored, failure) -> {
                preparing.remove(destinationWorldId);
                cloneCancellations.remove(destinationWorldId, cancelled);
                if (snapshotSource != null)
                    runtimes.releaseSourceSnapshot(snapshotSource);
            }, server);
        } catch (Throwable failure) {
            // Synchronous failures clear the reservation. Checked exceptions, such as an
            // IOException from validateWorldDirectory, are wrapped in IllegalStateException.
            preparing.remove(destinationWorldId);
            cloneCancellations.remove(destinationWorldId, cancelled);
            if (failure instanceof RuntimeException runtimeFailure)
                throw runtimeFailure;
            if (failure instanceof Error error)
                throw error;
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Raises both flags for the id so that cancellation reaches the clone at either stage; an
     * unknown id does nothing.
     */
    void cancelClone(String runtimeId) {
        RuntimeServerThread.require(server);
        var cancelled = cloneCancellations.get(runtimeId);
        if (cancelled != null)
            cancelled.set(true);
        cancelled = waitingClones.get(runtimeId);
        if (cancelled != null)
            cancelled.set(true);
    }

    /**
     * Only raises the flags; it does not wait, so callers poll isSettled and hasCancelledReleases
     * to see when the work has drained.
     */
    void stop() {
        RuntimeServerThread.require(server);
        stopping = true;
        cloneCancellations.values().forEach(flag -> flag.set(true));
        waitingClones.values().forEach(flag -> flag.set(true));
    }

    boolean isSettled() {
        return waitingClones.isEmpty() && preparing.isEmpty();
    }

    void retryCancelledReleases() {
        RuntimeServerThread.require(server);
        // The loop iterates over a copy because entries are removed from the map during the loop.
        // A failed deletion leaves its entry in place for the next call.
        for (var entry : Map.copyOf(cancelledReleases).entrySet())
            try {
                // Only delete while the runtime is still registered with the cancelled level.
                if (runtimes.contains(entry.getKey(), entry.getValue()))
                    runtimes.deleteWorld(entry.getKey());
                cancelledReleases.remove(entry.getKey(), entry.getValue());
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn("Cancelled runtime {} cleanup will retry", entry.getKey(), failure);
            }
    }

    boolean hasCancelledReleases() {
        return !cancelledReleases.isEmpty();
    }

    int preparingCount() {
        return preparing.size();
    }

    private String stemSourceId(WorldSource source) {
        return switch (source) {
            case WorldSource.Template template -> sourceTemplates(template).require(
                template.templateId(),
                template.revision()
            ).stemSourceId();
            case WorldSource.ExistingLevel level -> level.levelId();
            case WorldSource.Directory directory -> directory.stemSourceId();
            case WorldSource.Generated generated -> generated.stemSourceId();
        };
    }

    private Path validateWorldDirectory(Path path) throws IOException {
        // toRealPath resolves symbolic links and fails for missing paths. Comparing real paths by
        // component means a relative path such as ../other that leads out of the game directory
        // fails the startsWith check.
        var gameDirectory = FabricLoader.getInstance().getGameDir().toRealPath();
        var world = path.isAbsolute()
                ? path.toRealPath()
                : gameDirectory.resolve(path).toRealPath();
        if (!world.startsWith(gameDirectory))
            throw VeiledOperationException.translated(
                "error.veiled.world.import_outside_server",
                path
            );
        // An importable world needs both level.dat and a region folder; either one missing gives
        // its own translated error.
        if (!Files.isRegularFile(world.resolve("level.dat")))
            throw VeiledOperationException.translated(
                "error.veiled.world.import_level_missing",
                path
            );
        if (!Files.isDirectory(world.resolve("region")))
            throw VeiledOperationException.translated(
                "error.veiled.world.import_regions_missing",
                path
            );
        return world;
    }

    private WorldTemplateStore sourceTemplates(WorldSource.Template source) {
        // A store carried by the template takes priority, with its own match-variant store;
        // otherwise the shared template or match-template store is used.
        if (source.store() != null)
            return source.matchVariant()
                ? source.store().matchVariants()
                : source.store();
        return source.matchVariant() ? matchTemplates : templates;
    }

    private static String describe(WorldSource source) {
        return switch (source) {
            case WorldSource.Template template -> "template " + template.templateId() + "@" + template.revision();
            case WorldSource.ExistingLevel level -> "loaded level " + level.levelId();
            case WorldSource.Directory directory -> "world directory " + directory.path();
            case WorldSource.Generated generated -> "generated stem " + generated.stemSourceId();
        };
    }

    private static ResourceKey<Level> levelKey(String id) {
        return ResourceKey.create(
            Registries.DIMENSION,
            Identifier.parse(id)
        );
    }
}
