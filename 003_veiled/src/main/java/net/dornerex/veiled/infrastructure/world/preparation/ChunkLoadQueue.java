/*
 * Loads a set of packed chunk keys with at most capacity requests outstanding, and completes one
 * future when all have loaded or any has failed. pump takes keys in first-seen order, calls
 * acquire and then request for each, and reports the new outstanding count. Each request's
 * completion goes through schedule, whose task decrements the count, reports success through
 * completed and onChunkReady, and calls pump again to refill the free slots. The first failure, or
 * cancel, finishes the future and drops the keys that have not started.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;

final class ChunkLoadQueue {
    private final ArrayDeque<Long> pending;
    private final int capacity;
    private final Consumer<Runnable> schedule;
    private final LongConsumer acquire;
    private final LongFunction<CompletableFuture<?>> request;
    private final Runnable completed;
    private final LongConsumer onChunkReady;
    private final IntConsumer outstandingChanged;
    private final CompletableFuture<Void> future = new CompletableFuture<>();
    /**
     * A plain int with no locking, changed both by pump and by the tasks passed to schedule.
     */
    private int inFlight;

    ChunkLoadQueue(
            Collection<Long> chunks,
            int capacity,
            Consumer<Runnable> schedule,
            LongConsumer acquire,
            LongFunction<CompletableFuture<?>> request,
            Runnable completed
    ) {
        this(
                chunks,
                capacity,
                schedule,
                acquire,
                request,
                completed,
                ignored -> {}
        );
    }

    ChunkLoadQueue(
            Collection<Long> chunks,
            int capacity,
            Consumer<Runnable> schedule,
            LongConsumer acquire,
            LongFunction<CompletableFuture<?>> request,
            Runnable completed,
            LongConsumer onChunkReady
    ) {
        this(
                chunks,
                capacity,
                schedule,
                acquire,
                request,
                completed,
                onChunkReady,
                ignored -> {}
        );
    }

    ChunkLoadQueue(
            Collection<Long> chunks,
            int capacity,
            Consumer<Runnable> schedule,
            LongConsumer acquire,
            LongFunction<CompletableFuture<?>> request,
            Runnable completed,
            LongConsumer onChunkReady,
            IntConsumer outstandingChanged
    ) {
        // A capacity of zero or less is rejected.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Outstanding chunk limit must be positive");
        }
        // Duplicates are dropped while first-seen order is kept. For example, [a, b, a, c] becomes
        // [a, b, c].
        this.pending = new ArrayDeque<>(new LinkedHashSet<>(chunks));
        this.capacity = capacity;
        this.schedule = schedule;
        this.acquire = acquire;
        this.request = request;
        this.completed = completed;
        this.onChunkReady = onChunkReady;
        this.outstandingChanged = outstandingChanged;
    }

    CompletableFuture<Void> future() {
        return future;
    }

    /**
     * Requests already in flight still run their scheduled task, which decrements inFlight and
     * then returns without reporting or pumping.
     */
    void cancel() {
        future.cancel(false);
        pending.clear();
    }

    void pump() {
        try (PerformanceTimer.Scope scope = PerformanceTimer.start(PerformanceStage.CHUNK_PREPARE)) {
            // Stops further work once the queue has completed, failed or been cancelled.
            if (future.isDone()) {
                return;
            }
            // With capacity 2 and keys [a, b, c], this starts a and b and reports 1, then 2. When
            // a finishes, its task reports 1 and pump starts c.
            while (inFlight < capacity && !pending.isEmpty()) {
                long packed = pending.removeFirst();
                try {
                    acquire.accept(packed);
                    outstandingChanged.accept(++inFlight);
                    request.apply(packed).whenComplete((ignored, throwable) -> schedule.accept(() -> {
                        --inFlight;
                        if (future.isDone()) {
                            return;
                        }
                        outstandingChanged.accept(inFlight);
                        // The first failure completes the future and clears pending; later
                        // completions see isDone and stop early.
                        if (throwable != null) {
                            future.completeExceptionally(throwable);
                            pending.clear();
                            return;
                        }
                        completed.run();
                        onChunkReady.accept(packed);
                        pump();
                    }));
                } catch (RuntimeException exception) {
                    future.completeExceptionally(exception);
                    pending.clear();
                    return;
                }
            }
            // Also covers an empty key set, where the first pump completes the future at once.
            if (pending.isEmpty() && inFlight == 0) {
                future.complete(null);
            }
        }
    }
}
