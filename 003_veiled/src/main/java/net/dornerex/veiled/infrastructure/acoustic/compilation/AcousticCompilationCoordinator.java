/*
 * Runs acoustic map compilations keyed by AcousticCompilationKey. Submitting returns a cached
 * topology, joins an in-flight job with the same key, or creates a new job; tick must then be
 * called repeatedly to advance scanning jobs under a shared cell and time budget. When a job's
 * future completes, its callback drops the job. On success the callback stores the topology as the
 * only cache entry for that runtime, unless a newer revision is already cached. invalidateRuntime
 * cancels a runtime's jobs and clears its cache.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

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
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationPublicationMode;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.publication.PublicationProfile;
import net.minecraft.server.level.ServerLevel;

public final class AcousticCompilationCoordinator {
    private final AcousticCompilationBudget budget;
    private final Executor worker;
    /**
     * Insertion order keeps the round-robin order of tick stable between calls.
     */
    private final Map<AcousticCompilationKey, AcousticCompilationJob> jobs = new LinkedHashMap<>();
    private record Cached(AcousticTopology topology, CompletableFuture<Void> workerFinished) {}
    private final Map<AcousticCompilationKey, Cached> cache = new HashMap<>();
    /**
     * Advanced on each tick that has jobs, so ticks start at different jobs and one job does not
     * always get the budget first.
     */
    private int rotation;
    private final NavigationPublicationMode navigationMode;

    public AcousticCompilationCoordinator(AcousticCompilationBudget budget) {
        this(budget, ForkJoinPool.commonPool());
    }

    public AcousticCompilationCoordinator(AcousticCompilationBudget budget, Executor worker) {
        this(budget, worker, NavigationPublicationMode.REQUIRED);
    }

    public AcousticCompilationCoordinator(
            AcousticCompilationBudget budget,
            Executor worker,
            NavigationPublicationMode navigationMode) {
        this.budget = budget;
        this.worker = worker;
        this.navigationMode = navigationMode;
    }

    public Optional<AcousticCompilationProgress> progress(AcousticCompilationKey key) {
        AcousticCompilationJob job = jobs.get(key);
        return job == null ? Optional.empty() : Optional.of(job.progress());
    }

    public int jobCount() { return jobs.size(); }
    public int cacheCount() { return cache.size(); }
    public Optional<Handle> cachedOwned(AcousticCompilationKey key) {
        Cached cached = cache.get(key);
        // Both futures are fresh: the topology one is already complete, and workerFinished is a
        // copy, so a caller cannot complete the shared one.
        return cached == null ? Optional.empty() : Optional.of(new Handle(CompletableFuture.completedFuture(cached.topology()), cached.workerFinished().copy()));
    }

    public record Handle(
            CompletableFuture<AcousticTopology> completion,
            CompletableFuture<Void> workerFinished) {}

    public CompletableFuture<AcousticTopology> submit(
            AcousticCompilationKey key,
            ServerLevel level,
            MapDefinition map) {
        return submitOwned(key, level, map).completion();
    }

    public Handle submitOwned(
            AcousticCompilationKey key,
            ServerLevel level,
            MapDefinition map) {
        // Only publication keys use the map kind's navigation mode and publication validation;
        // every other purpose compiles with navigation disabled and validation off.
        return submitOwned(key, () -> new AcousticCompilationJob(
                level, map, worker,
                key.purpose() == AcousticCompilationKey.Purpose.PUBLICATION
                        ? PublicationProfile.forKind(map.kind()).navigationMode(navigationMode)
                        : NavigationPublicationMode.DISABLED)
                .validateForPublication(key.purpose() == AcousticCompilationKey.Purpose.PUBLICATION));
    }

    CompletableFuture<AcousticTopology> submit(
            AcousticCompilationKey key, Supplier<AcousticCompilationJob> factory) {
        return submitOwned(key, factory).completion();
    }

    private Handle submitOwned(
            AcousticCompilationKey key, Supplier<AcousticCompilationJob> factory) {
        Optional<Handle> cached = cachedOwned(key);
        if (cached.isPresent()) return cached.get();

        AcousticCompilationJob existing = jobs.get(key);
        if (existing != null) {
            // job.workerFinished() already returns a copy, so only the topology future is copied
            // here; cancelling it leaves the job running.
            return new Handle(existing.future().copy(), existing.workerFinished());
        }

        AcousticCompilationJob job = factory.get();
        jobs.put(key, job);
        Veiled.LOGGER.info("Acoustic compilation created {} {}", key, job.progress());
        // Runs on the thread that completes the job's future, a caller of step or cancel.
        // remove(key, job) leaves the map alone if a different job now holds the key.
        job.future().whenComplete((topology, failure) -> {
            jobs.remove(key, job);
            if (failure == null) {
                // A result is dropped if the cache holds the same runtime at a higher definition
                // or world revision; e.g. cached definition 3 with world 1 beats a result for
                // definition 2 with world 5.
                boolean superseded = cache.keySet().stream()
                        .anyMatch(old -> old.runtimeId().equals(key.runtimeId())
                                && (old.definitionRevision() > key.definitionRevision()
                                || old.worldRevision() > key.worldRevision()));
                if (!superseded) {
                    // Keeps at most one cached topology per runtime.
                    cache.keySet().removeIf(old -> old.runtimeId().equals(key.runtimeId()));
                    cache.put(key, new Cached(topology, job.workerFinished()));
                }
                Veiled.LOGGER.info("Acoustic compilation completed {} {}", key, job.progress());
            } else if (job.phase() == AcousticCompilationJob.Phase.CANCELLED) {
                Veiled.LOGGER.info("Acoustic compilation cancelled {} {}", key, job.progress());
            } else {
                Veiled.LOGGER.error(
                        "Acoustic compilation failed {} {}", key, job.progress(), failure);
            }
        });
        return new Handle(job.future().copy(), job.workerFinished());
    }

    public void tick() {
        tick(AcousticScanMode.BUDGETED);
    }

    public void tick(AcousticScanMode mode) {
        // Works on a snapshot because a job completing inside poll or step removes itself from
        // jobs through the callback. Polling comes first so finished worker results are picked up
        // even when no scanning is due.
        List<AcousticCompilationJob> active = List.copyOf(jobs.values());
        for (AcousticCompilationJob job : active) job.poll();
        if (active.isEmpty()) return;

        int first = Math.floorMod(rotation++, active.size());
        long remaining = (long) budget.maxScanCells();
        // Rounded up to whole 4096-cell units because capture-based jobs report work as copied
        // sections times 4096; e.g. 5000 becomes 8192.
        remaining = ((remaining + 4095) / 4096) * 4096;
        long started = System.nanoTime();
        for (int i = 0; i < active.size(); i++) {
            AcousticCompilationJob job = active.get((first + i) % active.size());
            if (job.phase() != AcousticCompilationJob.Phase.SCANNING) continue;
            if (mode == AcousticScanMode.FAST_BLOCKING) {
                // Blocking mode gives each scanning job an unlimited budget and never charges the
                // shared one.
                job.step(new AcousticCompilationBudget(Integer.MAX_VALUE, Long.MAX_VALUE));
                continue;
            }
            // Time is measured from the start of this tick across all jobs, so later jobs get only
            // what earlier ones left.
            long nanos = budget.scanNanosPerTick() - (System.nanoTime() - started);
            if (remaining <= 0 || nanos <= 0) return;
            long before = job.capturedWork();
            job.step(new AcousticCompilationBudget((int) Math.min(Integer.MAX_VALUE, remaining), nanos));
            // Charged with the work the job reports; once remaining reaches zero or below, the
            // next scanning job ends the tick.
            remaining -= job.capturedWork() - before;
        }
    }

    public void invalidateRuntime(String runtimeId) {
        // Iterates over a copy because cancel completes the job's future, whose callback removes
        // the entry from jobs.
        for (Map.Entry<AcousticCompilationKey, AcousticCompilationJob> entry : List.copyOf(jobs.entrySet())) {
            if (entry.getKey().runtimeId().equals(runtimeId)) entry.getValue().cancel();
        }
        cache.keySet().removeIf(key -> key.runtimeId().equals(runtimeId));
    }
}
