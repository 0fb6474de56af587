/*
 * Runs editor acoustic compilation for a runtime map by loading the acoustic area's chunks first
 * and then submitting a compilation to the shared coordinator. Requests are tracked per
 * compilation key, so repeated calls for the same key share one result. The inspections map holds
 * the caller-facing future for each pending key, and inspectionLoads holds its chunk loading
 * handle, which progress, cancel and cancelAll read. Entries are added in compile and removed in a
 * completion callback on the server executor. shutdownSettled reports whether any inspection is
 * still pending.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationCoordinator;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationJob;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationKey;
import net.dornerex.veiled.infrastructure.acoustic.compilation.GeometrySnapshotStore;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

final class EditorAcousticInspections
{
    private final MinecraftServer server;
    private final WorldPreparationService preparation;
    private final AcousticCompilationCoordinator acoustics;
    /**
     * Applied as the section cap of the level's geometry snapshot store on every compile call.
     */
    private final int geometryCacheSections;
    /**
     * Run on the runtime at the start of compile and again after chunks load, so a throwing
     * validator stops the work either before loading or before submission.
     */
    private final Consumer<RuntimeMap> validate;
    /**
     * Pending result per key; an entry lives from submission until the work settles, and its
     * presence makes a second compile for the key share it.
     */
    private final Map<AcousticCompilationKey, CompletableFuture<AcousticTopology>> inspections = new HashMap<>();
    /**
     * Chunk loading handle per pending inspection, removed together with the matching inspections
     * entry.
     */
    private final Map<AcousticCompilationKey, ChunkPreparationHandle> inspectionLoads = new HashMap<>();

    EditorAcousticInspections(MinecraftServer server, WorldPreparationService preparation, AcousticCompilationCoordinator acoustics, int geometryCacheSections, Consumer<RuntimeMap> validate)
    {
        this.server = server;
        this.preparation = preparation;
        this.acoustics = acoustics;
        this.geometryCacheSections = geometryCacheSections;
        this.validate = validate;
    }

    /**
     * Checks in order: an owned cached compilation, then a pending inspection for the key, and
     * only otherwise starts new loading. Callers always get a copy, so completing or cancelling it
     * leaves the shared future untouched.
     */
    CompletableFuture<AcousticTopology> compile(RuntimeMap runtime, MapDefinition definition, AcousticCompilationKey key)
    {
        validate.accept(runtime);
        Optional<AcousticCompilationCoordinator.Handle> cached = acoustics.cachedOwned(key);
        GeometrySnapshotStore geometryStore = EditorWorldMutationTracker.geometry(runtime.level());
        if(geometryStore != null)
        {
            // The cap is reapplied before any early return, so cached and shared requests also set
            // it.
            geometryStore.snapshots.maximumSections(geometryCacheSections);
        }
        if(cached.isPresent())
        {
            AcousticCompilationCoordinator.Handle owned = cached.get();
            // Waits for both the topology and the worker to finish and yields the topology; a
            // failure of either fails the result.
            return owned.completion().thenCombine(owned.workerFinished(), (topology, ignored) -> topology);
        }
        CompletableFuture<AcousticTopology> existing = inspections.get(key);
        if(existing != null)
        {
            return existing.copy();
        }
        // Start time for the loading duration logged once chunks are ready.
        long loadingStarted = System.nanoTime();
        // The level stays protected from edits until loading and compilation have finished
        EditorWorldMutationTracker.protect(runtime.level());
        ChunkPreparationHandle loading;
        try
        {
            loading = preparation.prepareAcousticAreaAsync(runtime.level(), definition);
        }
        catch(RuntimeException failure)
        {
            // Loading never started, so no completion callback exists yet to lift the protection;
            // it is lifted here before rethrowing.
            EditorWorldMutationTracker.unprotect(runtime.level());
            throw failure;
        }
        inspectionLoads.put(key, loading);
        // Runs on the server executor after loading: logs, revalidates, submits the compilation
        // and ties release of the chunk lease to the end of the whole chain.
        CompletableFuture<AcousticTopology> work = loading.future().thenComposeAsync(lease ->
        {
            try
            {
                // Nanoseconds become milliseconds, e.g. 2_500_000_000 ns logs 2500.0 ms.
                Veiled.LOGGER.info("Map {} chunk loading completed in {} ms", definition.id(), (System.nanoTime() - loadingStarted) / 1_000_000.0D);
                validate.accept(runtime);
                AcousticCompilationCoordinator.Handle compilation = acoustics.submitOwned(key, runtime.level(), definition);
                // handle turns a failure into a CompilationResult value, so the combine still
                // waits for workerFinished before rethrowing it; thenCombine on its own would fail
                // as soon as completion failed, before the worker stopped. The lease is released
                // after either outcome.
                return compilation.completion()
                    .handle((value, failure) -> new CompilationResult(value, failure))
                    .thenCombineAsync(compilation.workerFinished(), (completed, ignored) ->
                    {
                        if(completed.failure() != null)
                        {
                            throw new CompletionException(completed.failure());
                        }
                        return completed.topology();
                    }, server)
                    .whenCompleteAsync((ignored, failure) -> lease.release(), server);
            }
            catch(RuntimeException failure)
            {
                // Validation or submission threw before the releasing chain was built, so the
                // lease is released here.
                lease.release();
                return CompletableFuture.<AcousticTopology>failedFuture(failure);
            }
        }, server);
        // Registered before the callback is attached, so a second compile for the key during the
        // work receives a copy of this future.
        CompletableFuture<AcousticTopology> result = new CompletableFuture<>();
        inspections.put(key, result);
        // Lifts protection, removes both map entries only if they still hold this call's objects,
        // then forwards the outcome.
        work.whenCompleteAsync((topology, failure) ->
        {
            EditorWorldMutationTracker.unprotect(runtime.level());
            inspections.remove(key, result);
            inspectionLoads.remove(key, loading);
            if(failure == null)
            {
                result.complete(topology);
            }
            else
            {
                result.completeExceptionally(failure);
            }
        }, server);
        return result.copy();
    }

    private record CompilationResult(AcousticTopology topology, Throwable failure)
    {
    }

    /**
     * While loading is unfinished, reports completed against required chunks. Otherwise it maps
     * coordinator progress: with a positive totalSections it counts sections and adds copied and
     * reused figures; otherwise it counts cells, e.g. totalSections 0, scannedCells 300,
     * totalCells 1000 gives 300 of 1000 labelled "cells".
     */
    Optional<MatchPreparationProgress> progress(AcousticCompilationKey key)
    {
        ChunkPreparationHandle chunks = inspectionLoads.get(key);
        if(chunks != null && !chunks.future().isDone())
        {
            return Optional.of(new MatchPreparationProgress(MatchPreparationStage.LOADING_CHUNKS, chunks.completedChunks(), chunks.requiredChunks(), ""));
        }
        return acoustics.progress(key).map(value -> new MatchPreparationProgress(
            value.phase() == AcousticCompilationJob.Phase.BUILDING_ROOMS ? MatchPreparationStage.BUILDING_ROOMS : MatchPreparationStage.SCANNING_ACOUSTICS,
            value.totalSections() > 0 ? value.processedSections() : value.scannedCells(),
            value.totalSections() > 0 ? value.totalSections() : value.totalCells(),
            value.totalSections() > 0 ? "copied=" + value.copiedSections() + ", reused=" + value.reusedSections() : "cells"));
    }

    /**
     * Drops coordinator results for the runtime, then marks all geometry dirty. The level is
     * looked up only here, and a null level or store skips the dirty step.
     */
    void invalidate(String runtimeId, Supplier<ServerLevel> currentLevel)
    {
        acoustics.invalidateRuntime(runtimeId);
        ServerLevel level = currentLevel.get();
        GeometrySnapshotStore geometry = level == null ? null : EditorWorldMutationTracker.geometry(level);
        if(geometry != null)
        {
            geometry.dirty.invalidateAll();
        }
    }

    void cancel(String runtimeId)
    {
        acoustics.invalidateRuntime(runtimeId);
        // Iterates a snapshot of the entries and cancels loading for each pending key whose
        // runtimeId matches.
        for(Map.Entry<AcousticCompilationKey, ChunkPreparationHandle> entry : List.copyOf(inspectionLoads.entrySet()))
        {
            if(entry.getKey().runtimeId().equals(runtimeId))
            {
                entry.getValue().cancel();
            }
        }
    }

    boolean shutdownSettled()
    {
        // Entries are removed only by the settlement callback, so this turns true once every
        // pending inspection has finished.
        return inspections.isEmpty();
    }

    void cancelAll()
    {
        // Cancels chunk loading for every pending inspection, working on a snapshot of the
        // handles.
        for(ChunkPreparationHandle handle : List.copyOf(inspectionLoads.values()))
        {
            handle.cancel();
        }
    }
}
