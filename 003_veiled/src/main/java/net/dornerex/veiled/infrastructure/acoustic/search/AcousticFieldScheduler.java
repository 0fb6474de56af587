/*
 * Runs acoustic distance-field searches on a worker executor and hands each result or failure back
 * through the owner executor, keeping at most one in-flight job per key. The pending map is a
 * plain HashMap that is changed both by public calls and by callbacks posted to the owner, so all
 * of these need to run on the owner's thread. A generation number captured at admission lets
 * cancelPending invalidate jobs whose searches already finished. After release the scheduler
 * accepts no new work.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;

/**
 * Coalesces acoustic search work and publishes results only to the owner executor.
 * Stale results are rejected by generation captured when a request is admitted.
 */
public final class AcousticFieldScheduler {
    /**
     * Ties a submitted task to the generation current at admission. The identity of this object,
     * not only the key, decides whether a later callback may claim the slot.
     */
    private static final class PendingJob {
        final long generation;
        /**
         * Set after construction because the task's lambda captures this job, so the job must
         * exist first.
         */
        FutureTask<Void> task;

        PendingJob(long generation) {
            this.generation = generation;
        }
    }

    private final Executor worker;
    private final Executor owner;
    private final Map<AcousticFieldKey, PendingJob> pending = new HashMap<>();
    private final Consumer<AcousticFieldResult> completed;
    private final Consumer<Exception> failed;
    /**
     * Bumped by cancelPending, after which claim refuses any job admitted under an older value.
     */
    private long generation;
    /**
     * A random id per instance, so that several schedulers report separate gauge entries.
     */
    private final String metricOwner = UUID.randomUUID().toString();
    private boolean released;

    public AcousticFieldScheduler(
        Executor worker,
        Executor owner,
        Consumer<AcousticFieldResult> completed,
        Consumer<Exception> failed
    ) {
        this.worker = worker;
        this.owner = owner;
        this.completed = completed;
        this.failed = failed;
    }

    public int pendingCount() {
        return pending.size();
    }

    private void reportPending() {
        PerformanceRegistry.shared.gauge(PerformanceGauge.ACOUSTIC_FIELDS_PENDING, metricOwner, pending.size());
    }

    public void request(AcousticFieldRequest request) {
        // Duplicate keys are coalesced: while a job for this key is pending, later requests are
        // dropped rather than queued.
        if (released || pending.containsKey(request.key())) return;
        PendingJob job = new PendingJob(generation);
        long submitted = System.nanoTime();
        // Runs on the worker. It records the queue wait, performs the search, then posts the
        // outcome to the owner instead of touching scheduler state from the worker thread.
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                PerformanceRegistry.shared.recordQueueWait(
                    PerformanceStage.ACOUSTIC_RUNTIME_SEARCH, System.nanoTime() - submitted);
                AcousticFieldKey key = request.key();
                IndexedAcousticDistanceField field = new IndexedAcousticPathfinder().search(
                    request.grid(), request.traversal(), key.sourceIndex(), key.medium(), key.mode(), key.profile(), key.maxCost()
                );
                owner.execute(() -> {
                    // Drops the result if the scheduler was released, the generation moved on, or
                    // this key's slot was removed or taken by a newer job.
                    if (!claim(key, job)) return;
                    PerformanceRegistry.shared.recordWall(
                        PerformanceStage.ACOUSTIC_RUNTIME_SEARCH,
                        System.nanoTime() - submitted
                    );
                    completed.accept(new AcousticFieldResult(key, field));
                });
            } catch (Exception exception) {
                owner.execute(() -> {
                    if (!claim(request.key(), job)) return;
                    failed.accept(exception);
                });
            }
            return null;
        });
        job.task = task;
        // Registered before submission, so that even if the worker and owner run the task inline,
        // claim finds the slot.
        pending.put(request.key(), job);
        reportPending();
        try {
            worker.execute(task);
        } catch (RejectedExecutionException exception) {
            // The two-argument remove clears the slot only if it still holds this job. The failure
            // is then reported synchronously to the caller's consumer.
            pending.remove(request.key(), job);
            reportPending();
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_WORKER_REJECTIONS, 1L);
            failed.accept(exception);
        }
    }

    /**
     * Returns true only for a current-generation job on a live scheduler whose slot still holds
     * it. Example: after retainOnly drops key K and a new request for K admits a second job in the
     * same generation, the first job's late callback fails remove(key, job) because the value is
     * the second job.
     */
    private boolean claim(AcousticFieldKey key, PendingJob job) {
        if (released || generation != job.generation) return false;
        if (!pending.remove(key, job)) return false;
        reportPending();
        return true;
    }

    /**
     * Cancels every pending job whose key is not wanted. cancel(true) interrupts a running search,
     * and removing the task from a ThreadPoolExecutor queue drops one that has not started. The
     * generation is unchanged, so retained jobs still deliver.
     */
    public void retainOnly(Set<AcousticFieldKey> wanted) {
        Iterator<Map.Entry<AcousticFieldKey, PendingJob>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<AcousticFieldKey, PendingJob> entry = iterator.next();
            if (wanted.contains(entry.getKey())) continue;
            FutureTask<Void> task = entry.getValue().task;
            iterator.remove();
            task.cancel(true);
            if (worker instanceof ThreadPoolExecutor executor) executor.remove(task);
        }
        reportPending();
    }

    public void cancelPending() {
        // Incrementing first means that even a job whose callback is already queued on the owner
        // will fail claim.
        generation++;
        for (PendingJob job : pending.values()) {
            FutureTask<Void> task = job.task;
            task.cancel(true);
            if (worker instanceof ThreadPoolExecutor executor) executor.remove(task);
        }
        pending.clear();
        reportPending();
    }

    /**
     * Once released, request ignores new work and claim rejects every callback, so neither
     * consumer is invoked again.
     */
    public void release() {
        released = true;
        cancelPending();
    }
}
