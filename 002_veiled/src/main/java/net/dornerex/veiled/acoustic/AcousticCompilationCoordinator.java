/*
 * Runs acoustic compilations for map runtimes, deduplicating requests by key and caching the
 * newest finished topology per runtime id. submit returns a cached, in-flight or new job's future;
 * tick advances jobs and splits one cell budget and one time slice among those still scanning;
 * invalidateRuntime cancels and forgets a runtime. Both maps are unsynchronized and are changed by
 * completion callbacks, which run on whatever thread completes a job future, in the shown code the
 * caller of tick or invalidateRuntime.
 */
package net.dornerex.veiled.acoustic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.navigation.NavigationPublicationMode;
import net.minecraft.server.level.ServerLevel;

public final class AcousticCompilationCoordinator {
    private final AcousticCompilationBudget budget;
    private final Executor worker;
    /**
     * Insertion-ordered so the rotation in tick walks jobs in a stable order.
     */
    private final Map<AcousticCompilationKey, AcousticCompilationJob> jobs = new LinkedHashMap<>();
    private final Map<AcousticCompilationKey, AcousticTopology> cache = new HashMap<>();
    /**
     * Advanced on every tick that has jobs, so a different job gets first claim on the budget each
     * time.
     */
    private int rotation;
    private final NavigationPublicationMode navigationMode;

    public AcousticCompilationCoordinator(AcousticCompilationBudget budget) {
        this(budget, ForkJoinPool.commonPool());
    }

    public AcousticCompilationCoordinator(AcousticCompilationBudget budget,
                                          Executor worker) {
        this(budget, worker, NavigationPublicationMode.REQUIRED);
    }

    public AcousticCompilationCoordinator(AcousticCompilationBudget budget,
                                          Executor worker,
                                          NavigationPublicationMode navigationMode) {
        this.budget = budget;
        this.worker = worker;
        this.navigationMode = navigationMode;
    }

    public Optional<AcousticCompilationProgress> progress(
            AcousticCompilationKey key
    ) {
        var job = jobs.get(key);
        return job == null ? Optional.empty() : Optional.of(job.progress());
    }

    public int jobCount() {
        return jobs.size();
    }

    public int cacheCount() {
        return cache.size();
    }

    public Optional<AcousticTopology> cached(AcousticCompilationKey key) {
        return Optional.ofNullable(cache.get(key));
    }

    public CompletableFuture<AcousticTopology> submit(AcousticCompilationKey key,
                                                      ServerLevel level,
                                                      MapDefinition map) {
        // Only publication keys carry the configured navigation mode; match and editor jobs never
        // compile navigation.
        return submit(key, () -> new AcousticCompilationJob(
                level,
                map,
                worker,
                key.purpose() == AcousticCompilationKey.Purpose.PUBLICATION
                        ? navigationMode
                        : NavigationPublicationMode.DISABLED
        ));
    }

    CompletableFuture<AcousticTopology> submit(
            AcousticCompilationKey key,
            Supplier<AcousticCompilationJob> factory
    ) {
        AcousticTopology cached = cache.get(key);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        AcousticCompilationJob existing = jobs.get(key);
        if (existing != null) return existing.future();
        AcousticCompilationJob job = factory.get();
        jobs.put(key, job);
        Veiled.LOGGER.info("Acoustic compilation created {} {}", key, job.progress());
        job.future().whenComplete((topology, failure) -> {
            // The two-argument remove drops the entry only if it still maps to this job.
            jobs.remove(key, job);
            if (failure == null) {
                // A result is dropped if a cached key of the same runtime is newer in either
                // revision: with (r, 5, 3) cached, a finished (r, 4, 9) is discarded because 5 >
                // 4, despite its higher world revision.
                boolean superseded = cache.keySet().stream().anyMatch(old ->
                        old.runtimeId().equals(key.runtimeId())
                                && (old.definitionRevision() > key.definitionRevision()
                                || old.worldRevision() > key.worldRevision()));
                if (!superseded) {
                    // Otherwise every older entry of the runtime is evicted, so the cache holds at
                    // most one topology per runtime id.
                    cache.keySet().removeIf(old -> old.runtimeId().equals(key.runtimeId()));
                    cache.put(key, topology);
                }
                Veiled.LOGGER.info("Acoustic compilation completed {} {}", key, job.progress());
            } else if (job.phase() == AcousticCompilationJob.Phase.CANCELLED) {
                Veiled.LOGGER.info("Acoustic compilation cancelled {} {}", key, job.progress());
            } else {
                Veiled.LOGGER.error("Acoustic compilation failed {} {}", key, job.progress(), failure);
            }
        });
        return job.future();
    }

    public void tick() {
        tick(AcousticScanMode.BUDGETED);
    }

    public void tick(AcousticScanMode mode) {
        // Copied because poll can complete a job, whose callback removes it from jobs during this
        // loop.
        List<AcousticCompilationJob> active = List.copyOf(jobs.values());
        for (AcousticCompilationJob job : active) job.poll();
        if (active.isEmpty()) return;
        int first = Math.floorMod(rotation++, active.size());
        // Cell budget rounded up to whole 4096-cell sections
        long remaining = ((long) budget.maxScanCells() + 4095L) / 4096L * 4096L;
        long started = System.nanoTime();
        for (int i = 0; i < active.size(); i++) {
            AcousticCompilationJob job = active.get((first + i) % active.size());
            if (job.phase() != AcousticCompilationJob.Phase.SCANNING) continue;
            // Blocking mode gives each scanning job an unlimited budget and ignores the time
            // slice.
            if (mode == AcousticScanMode.FAST_BLOCKING) {
                job.step(new AcousticCompilationBudget(Integer.MAX_VALUE, Long.MAX_VALUE));
                continue;
            }
            // Time left is the slice minus what earlier jobs used this tick; once cells or time
            // run out, remaining jobs wait for the next tick.
            long nanos = budget.scanNanosPerTick() - (System.nanoTime() - started);
            if (remaining <= 0 || nanos <= 0) return;
            long before = job.capturedWork();
            job.step(new AcousticCompilationBudget((int) Math.min(Integer.MAX_VALUE, remaining), nanos));
            // Charged from the job's own counter, so a whole captured section is subtracted even
            // if it overshoots the remaining cells.
            remaining -= job.capturedWork() - before;
        }
    }

    public void invalidateRuntime(String runtimeId) {
        // A copy is iterated because cancel completes the job future and its callback removes the
        // entry from jobs.
        for (var entry : List.copyOf(jobs.entrySet())) {
            if (entry.getKey().runtimeId().equals(runtimeId)) entry.getValue().cancel();
        }
        cache.keySet().removeIf(key -> key.runtimeId().equals(runtimeId));
    }
}
