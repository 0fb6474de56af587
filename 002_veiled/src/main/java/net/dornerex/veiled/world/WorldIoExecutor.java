/*
 * Runs world I/O callables one at a time, in submission order, on a single daemon thread with a
 * bounded queue, and returns a CompletableFuture for each task. supply keeps each accepted future
 * in a pending set, guarded by the instance lock, until its task ends. That lets drain wait on
 * exactly the accepted work and lets terminate fail it. After drain or terminate, supply returns
 * futures that have already failed. The timed variants also record queue wait and wall time in the
 * shared performance registry.
 */
package net.dornerex.veiled.world;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;

/** Bounded single-threaded FIFO worker for world I/O with drain and terminate. */
public final class WorldIoExecutor implements AutoCloseable {
    private final ExecutorService executor;

    public WorldIoExecutor() {
        this("Veiled-World-IO", 64);
    }

    public WorldIoExecutor(String threadName, int maximumQueuedTasks) {
        // A zero or negative capacity would make ArrayBlockingQueue throw anyway; checking here
        // gives a clearer message.
        if (maximumQueuedTasks <= 0) {
            throw new IllegalArgumentException("Queue capacity must be positive");
        }
        // One core thread, one maximum thread and an ArrayBlockingQueue keep tasks strictly FIFO.
        // With capacity 64, once 64 tasks wait behind the running one, the next submission is
        // rejected by AbortPolicy instead of blocking the caller.
        executor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(maximumQueuedTasks),
                task -> {
                    Thread thread = new Thread(task, threadName);
                    // Daemon, so a worker that is still running does not keep the JVM alive at
                    // shutdown.
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
    }
    /**
     * Futures that were accepted but have not finished. Guarded by this instance's monitor.
     */
    private final Set<CompletableFuture<?>> pending = new HashSet<>();
    private boolean accepting = true;

    public synchronized <T> CompletableFuture<T> supply(Callable<T> operation) {
        if (!accepting) {
            return CompletableFuture.failedFuture(
                    new RejectedExecutionException("World I/O is draining")
            );
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        // Added before execute. The worker's removal in the finally block takes the same lock, so
        // it cannot run until this call returns.
        pending.add(future);
        try {
            executor.execute(() -> {
                try {
                    future.complete(operation.call());
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                } finally {
                    // Inside the lambda, this is the executor instance, so removal uses the same
                    // monitor as supply, drain and terminate. It runs whether the operation
                    // returned or threw.
                    synchronized (this) {
                        pending.remove(future);
                    }
                }
            });
        } catch (RejectedExecutionException failure) {
            // The queue is full or the executor has shut down. The future is untracked and failed
            // with the rejection instead of the exception reaching the caller.
            pending.remove(future);
            future.completeExceptionally(failure);
        }
        return future;
    }

    public <T> CompletableFuture<T> supplyTimed(
            PerformanceStage stage,
            Callable<T> operation
    ) {
        // Queue wait (task start minus this) and wall time (completion minus this) are both
        // measured from this one timestamp.
        long submitted = System.nanoTime();
        CompletableFuture<T> future = supply(() -> {
            PerformanceRegistry.shared.recordQueueWait(
                    stage, System.nanoTime() - submitted
            );
            return PerformanceTimer.measure(stage, operation);
        });
        // Wall time is recorded on success, failure and rejection alike.
        future.whenComplete((ignored, failure) -> PerformanceRegistry.shared.recordWall(
                stage, System.nanoTime() - submitted
        ));
        return future;
    }

    public CompletableFuture<Void> runTimed(
            PerformanceStage stage,
            ThrowingRunnable operation
    ) {
        return supplyTimed(stage, () -> {
            operation.run();
            return null;
        });
    }

    public CompletableFuture<Void> run(ThrowingRunnable operation) {
        return supply(() -> {
            operation.run();
            return null;
        });
    }

    /** Stops admission and waits for work already accepted by the worker. */
    public synchronized CompletableFuture<Void> drain() {
        // shutdown lets queued tasks finish. allOf over a snapshot of pending completes when they
        // do, or at once if nothing is pending.
        accepting = false;
        executor.shutdown();
        return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new));
    }

    /** Stops the worker and fails every pending future with a cancellation. */
    public synchronized void terminate() {
        accepting = false;
        // shutdownNow interrupts the worker and discards queued tasks, so their futures would
        // never complete on their own. They are failed explicitly below.
        executor.shutdownNow();
        CancellationException failure =
                new CancellationException("World I/O terminated");
        for (CompletableFuture<?> future : List.copyOf(pending)) {
            future.completeExceptionally(failure);
        }
        pending.clear();
    }

    @Override
    public void close() {
        // Closing drains rather than terminates, so accepted work still runs. close does not wait
        // for the returned future.
        drain();
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
