/*
 * Runs acoustic distance searches on a worker executor and delivers their results through an owner
 * executor. request wraps each search in a FutureTask. When it finishes, the task posts a callback
 * to owner that removes its key from pending and calls completed, or calls failed if the search
 * threw. pending, generation and released are plain fields shared by request, cancelPending and
 * those callbacks, so all of them must run on the thread owner executes on. Bumping generation in
 * cancelPending makes callbacks from older tasks do nothing, and release makes that permanent.
 */
package net.dornerex.veiled.acoustic;

import java.util.HashMap;
import java.util.Map;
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

public final class AcousticFieldScheduler {
    private final Executor worker;
    private final Executor owner;
    /**
     * Holds at most one task per key; an entry is removed on completion, failure, rejection or
     * cancelPending.
     */
    private final Map<AcousticFieldKey, FutureTask<Void>> pending = new HashMap<>();
    private final Consumer<AcousticFieldResult> completed;
    private final Consumer<Exception> failed;
    /**
     * Incremented by cancelPending; a callback that captured an older value returns without
     * touching pending or calling either consumer.
     */
    private long generation;
    /**
     * A random id per scheduler keeps each instance's pending gauge separate in the shared
     * registry.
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
        PerformanceRegistry.shared.gauge(
                PerformanceGauge.ACOUSTIC_FIELDS_PENDING,
                metricOwner,
                pending.size()
        );
    }

    public void request(AcousticFieldRequest request) {
        // A request whose key is already pending is dropped, so only the first request's result is
        // delivered.
        if (released || pending.containsKey(request.key()))
            return;
        long expected = generation;
        // One submission time feeds both queue wait, measured when the task starts, and wall time,
        // measured when the owner delivers the result.
        long submitted = System.nanoTime();
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                PerformanceRegistry.shared.recordQueueWait(
                        PerformanceStage.ACOUSTIC_RUNTIME_SEARCH,
                        System.nanoTime() - submitted
                );
                AcousticFieldKey key = request.key();
                IndexedAcousticDistanceField field =
                        new IndexedAcousticPathfinder().search(
                                request.grid(),
                                request.traversal(),
                                key.sourceIndex(),
                                key.medium(),
                                key.mode()
                        );
                owner.execute(() -> {
                    // A stale or released result is dropped without removing its key, because
                    // cancelPending already cleared the map and a newer request for the same key
                    // may own that entry.
                    if (released
                            || generation != expected) {
                        return;
                    }
                    pending.remove(key);
                    reportPending();
                    PerformanceRegistry.shared.recordWall(
                            PerformanceStage.ACOUSTIC_RUNTIME_SEARCH,
                            System.nanoTime() - submitted
                    );
                    completed.accept(
                            new AcousticFieldResult(key, field)
                    );
                });
            } catch (Exception failure) {
                // A search exception takes the same owner-side, generation-checked path but
                // reaches failed instead of completed.
                owner.execute(() -> {
                    if (released
                            || generation != expected) {
                        return;
                    }
                    pending.remove(request.key());
                    reportPending();
                    failed.accept(failure);
                });
            }
            return null;
        });
        // The entry is added before execute so that, if the worker and owner executors run tasks
        // inline, the owner callback finds the key present and removes it.
        pending.put(request.key(), task);
        reportPending();
        try {
            worker.execute(task);
        } catch (RejectedExecutionException failure) {
            // When the worker rejects the task, nothing will run it, so the entry is undone at
            // once and failed is called on the requesting thread.
            pending.remove(request.key());
            reportPending();
            PerformanceRegistry.shared.add(
                    PerformanceCounter.ACOUSTIC_WORKER_REJECTIONS,
                    1L
            );
            failed.accept(failure);
        }
    }

    public void cancelPending() {
        generation++;
        // cancel(true) interrupts a running search; removing the task from a ThreadPoolExecutor
        // queue drops queued tasks that cancel alone would leave there.
        for (FutureTask<Void> task : pending.values()) {
            task.cancel(true);
            if (worker instanceof ThreadPoolExecutor pool) {
                pool.remove(task);
            }
        }
        pending.clear();
        reportPending();
    }

    public void release() {
        // The flag is set before cancelPending, so later requests and any late callbacks are
        // ignored.
        released = true;
        cancelPending();
    }
}
