/*
 * Creates fixed-size thread pools with bounded work queues, and puts the worker domain in each
 * thread's name.
 */
package net.dornerex.veiled.world;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class VeiledWorkerScheduler {
    public enum WorkerDomain { WORLD_IO, ARTIFACT_IO, GEOMETRY_COMPILATION, ACOUSTIC_RUNTIME }
    private VeiledWorkerScheduler() { }

    public static ThreadPoolExecutor boundedPool(WorkerDomain domain, int workers, int capacity) {
        if (workers < 1 || workers > 32 || capacity < 1 || capacity > 4096)
            throw new IllegalArgumentException("Invalid worker limits");
        AtomicInteger sequence = new AtomicInteger();
        // Core and maximum size are equal, so the pool never grows. Once every worker is busy and
        // capacity tasks are waiting, AbortPolicy rejects a further submit with
        // RejectedExecutionException.
        return new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(capacity), task -> {
                    // The threads are daemons, named for example Veiled-WORLD_IO-1 with a count
                    // kept per pool, so they do not keep the JVM running.
                    Thread thread = new Thread(task, "Veiled-" + domain + "-" + sequence.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }
}
