/*
 * Runs photograph reads, writes and deletes on a small shared background pool and hands their
 * results to whichever thread calls drain. submit wraps each storage call in a CompletableFuture,
 * records timing and telemetry, and counts the call in active (still on a worker) and outstanding
 * (completion not yet drained or dropped). Callbacks passed to deliver wait in a queue until drain
 * runs them, and drainCompletions moves a session's discarded photos into pendingDeletes before
 * draining. detach and cleanupWhenIdle stop new work, and the photo directory is cleared only once
 * no worker is running.
 */
package net.dornerex.veiled.server.photography;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.items.photography.FilmState;
import net.dornerex.veiled.game.items.photography.PhotographRepository;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.telemetry.CaptureOrigin;
import net.dornerex.veiled.telemetry.OperationOutcome;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryOperation;
import net.dornerex.veiled.telemetry.TraceLink;

public final class PhotoStorageLease implements PhotographRepository {
    /**
     * Keeps the enqueue time so drain can record how long each completion waited before it ran.
     */
    private record Completion(long queuedNanos, Runnable apply) {}

    @FunctionalInterface
    private interface Operation<T> {
        T run() throws IOException;
    }

    /**
     * Two daemon threads and a 16-slot queue are shared by every lease. When both threads are busy
     * and the queue is full, AbortPolicy makes execute throw RejectedExecutionException, which
     * submit rolls back. Daemon threads do not keep the JVM alive.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
            task -> {
                var thread = new Thread(task, "veiled-photo-io");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    private final PhotographStore store;
    private final ArrayDeque<Completion> completions = new ArrayDeque<>();
    /**
     * Ids waiting to be deleted; drain submits them, and an id stays here if it could not be
     * submitted or comes back when its delete failed.
     */
    private final Set<UUID> pendingDeletes = new HashSet<>();
    private static final AtomicLong HOOK_FAILURES = new AtomicLong();
    /**
     * Number of operations still running on a worker; cleanupWhenIdle clears the directory only
     * when this is zero.
     */
    private int active;
    /**
     * Lowered only by drain, by deliver while closing, by detach, or by a rejected submit, so each
     * submission holds a slot until a matching completion goes through deliver.
     */
    private int outstanding;
    private boolean closing;

    public PhotoStorageLease(PhotographStore store) {
        this.store = store;
    }

    private synchronized <T> CompletableFuture<T> submit(PerformanceStage stage, Operation<T> operation) {
        // The cap of 18 equals two worker threads plus sixteen queue slots; once closing is set,
        // all new work is rejected.
        if (closing || outstanding >= 18) {
            throw new RejectedExecutionException("Photo storage is busy or closing");
        }

        var result = new CompletableFuture<T>();
        active++;
        outstanding++;
        var queued = System.nanoTime();
        var unixMillis = System.currentTimeMillis();
        var trace = TraceLink.root();
        var operationId = java.util.UUID.randomUUID();
        try {
            WORKERS.execute(() -> {
                var started = System.nanoTime();
                // Runtime-only hook: a broken profiler/telemetry listener must never prevent the storage operation.
                try { PerformanceRegistry.shared.recordQueueWait(stage, started - queued); } catch (RuntimeException | LinkageError ignored) { HOOK_FAILURES.incrementAndGet(); }
                Throwable failure = null;
                T value = null;
                try {
                    value = operation.run();
                } catch (IOException | RuntimeException | LinkageError exception) {
                    failure = exception;
                } catch (Error fatal) {
                    result.completeExceptionally(fatal);
                    throw fatal;
                } finally {
                    try { PerformanceRegistry.shared.record(stage, System.nanoTime() - started); PerformanceRegistry.shared.recordWall(stage, System.nanoTime() - queued); } catch (RuntimeException | LinkageError ignored) { HOOK_FAILURES.incrementAndGet(); }
                    // active drops under the lease lock before the future completes, so
                    // cleanupWhenIdle, which holds the same lock, sees a stable count.
                    synchronized (this) {
                        active--;
                    }
                }
                try {
                    var completed = System.nanoTime();
                    // hook_failures reports the process-wide total, because HOOK_FAILURES is
                    // static and shared by all leases.
                    var context = Map.of("stage", stage.name(), "operation_id", operationId.toString());
                    TelemetryHub.submit(new TelemetryOperation(operationId, unixMillis, "server.photography.operation", context,
                            new TelemetryNumbers(Map.of("queue_wait_nanos", started - queued, "execution_nanos", completed - started, "hook_failures", HOOK_FAILURES.get()), Map.of()), trace,
                            completed - queued, failure == null ? OperationOutcome.COMPLETED : OperationOutcome.FAILED, List.of()));
                    if (failure != null) TelemetryHub.reportFailure("server.photography.failure", CaptureOrigin.HANDLED_FAILURE, context, failure, trace);
                } catch (RuntimeException | LinkageError ignored) { HOOK_FAILURES.incrementAndGet(); }
                // The future completes on the worker thread, so dependent stages such as
                // whenComplete run there unless given their own executor.
                if (failure == null) {
                    result.complete(value);
                } else {
                    result.completeExceptionally(failure);
                }
            });
            return result;
        } catch (RuntimeException failure) {
            active--;
            outstanding--;
            throw failure;
        }
    }

    public CompletableFuture<StoredPhoto> write(UUID photoId, byte[] image, FilmState.Type type) {
        if (image.length == 0 || image.length > PhotographStore.MAX_COMPRESSED_BYTES) {
            throw new IllegalArgumentException("Photograph upload size is invalid");
        }

        // The size check runs on the caller's thread, and the clone means the caller can change
        // its array after return without altering the bytes being persisted.
        var copy = image.clone();
        return submit(PerformanceStage.PHOTO_WRITE, () -> store.persist(photoId, copy, type));
    }

    public CompletableFuture<byte[]> readAsync(UUID photoId) {
        return submit(PerformanceStage.PHOTO_READ, () -> store.read(photoId));
    }

    /** Applies queued photo I/O results and starts deletion of photographs discarded by the session. */
    public static void drainCompletions(GameSession session) {
        // Discards are moved into pendingDeletes before drain, so they are submitted in the same
        // pass.
        if (session != null && session.photography().repository() instanceof PhotoStorageLease lease) {
            session.photography().takeDiscardedPhotos().forEach(lease::discard);
            lease.drain();
        }
    }

    public void discard(UUID photoId) {
        // No I/O happens here; the delete is submitted on the next drain.
        pendingDeletes.add(photoId);
    }

    /** Queues a completion to run on the next drain; dropped once the lease is closing. */
    public synchronized void deliver(Runnable completion) {
        // After detach the callback never runs, but its outstanding slot is still released.
        if (closing) {
            outstanding--;
            return;
        }
        completions.addLast(new Completion(System.nanoTime(), completion));
    }

    public void drain() {
        while (true) {
            Completion completion;
            // Each completion is taken under the lock but run outside it, so workers can keep
            // calling deliver while a callback runs.
            synchronized (this) {
                completion = completions.pollFirst();
                if (completion == null) {
                    break;
                }
                outstanding--;
            }
            var started = System.nanoTime();
            // Completion wait is recorded as its own stage.
            try { PerformanceRegistry.shared.recordQueueWait(PerformanceStage.PHOTO_COMPLETION, started - completion.queuedNanos()); } catch (RuntimeException | LinkageError ignored) { HOOK_FAILURES.incrementAndGet(); }
            try { completion.apply().run(); } finally { try { PerformanceRegistry.shared.record(PerformanceStage.PHOTO_COMPLETION, System.nanoTime() - started); } catch (RuntimeException | LinkageError ignored) { HOOK_FAILURES.incrementAndGet(); } }
        }

        // Iterates over a copy because the loop removes ids. With ids A, B and C and one free
        // slot, A is submitted and removed, B is rejected, and B and C both stay for the next
        // drain.
        for (var photoId : Set.copyOf(pendingDeletes)) {
            try {
                submit(PerformanceStage.PHOTO_DELETE, () -> { store.delete(photoId); return null; })
                        .whenComplete((ignored, failure) -> deliver(() -> { if (failure != null) pendingDeletes.add(photoId); }));
                pendingDeletes.remove(photoId);
            } catch (RejectedExecutionException busy) {
                break;
            }
        }
    }

    /** Revokes callbacks and abandons queued work belonging to a closing session. */
    public synchronized void detach() {
        // closing is never reset, so a detached lease accepts no more work; queued completions are
        // dropped and their outstanding slots released together.
        closing = true;
        outstanding -= completions.size();
        completions.clear();
        pendingDeletes.clear();
    }

    /**
     * The synchronous repository methods call the store directly on the caller's thread, bypassing
     * the pool and both counters.
     */
    @Override
    public StoredPhoto persist(UUID photoId, byte[] image, FilmState.Type type) throws IOException {
        return store.persist(photoId, image, type);
    }

    @Override
    public byte[] read(UUID photoId) throws IOException {
        return store.read(photoId);
    }

    @Override
    public void deleteAll() throws IOException {
        store.deleteAll();
    }

    /** Cancels delivery and clears the directory only when no I/O worker is still running. */
    public synchronized boolean cleanupWhenIdle() throws IOException {
        // A worker needs this lock to lower active, so the count cannot change during the check;
        // while a worker is still running this returns false and leaves the directory untouched.
        detach();
        if (active != 0) return false;
        store.deleteAll();
        return true;
    }
}
