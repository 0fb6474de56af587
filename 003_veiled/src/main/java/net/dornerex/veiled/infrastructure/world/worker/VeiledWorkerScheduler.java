/*
 * Builds fixed-size pools where the worker count is both the core and the maximum size, backed by
 * a bounded array queue of the given capacity, with daemon threads and AbortPolicy, so a
 * submission that finds the queue full throws RejectedExecutionException.
 */
package net.dornerex.veiled.infrastructure.world.worker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared factory for Veiled's bounded worker pools. */
public final class VeiledWorkerScheduler {
  public enum WorkerDomain { WORLD_IO, ARTIFACT_IO, GEOMETRY_COMPILATION, ACOUSTIC_RUNTIME }

  private VeiledWorkerScheduler() {}

  public static ThreadPoolExecutor boundedPool(WorkerDomain domain, int workers, int capacity) {
    // Allowed ranges are 1 to 32 workers and 1 to 4096 queue slots; for example, workers 4 with
    // capacity 0 throws before any pool is built.
    if (workers < 1 || workers > 32 || capacity < 1 || capacity > 4096) {
      throw new IllegalArgumentException("Invalid worker limits");
    }
    AtomicInteger sequence = new AtomicInteger();
    return new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(capacity), task -> {
          // The counter belongs to one pool, so thread names restart at 1 in each pool, as in
          // "Veiled-WORLD_IO-1".
          Thread thread = new Thread(task, "Veiled-" + domain + "-" + sequence.incrementAndGet());
          thread.setDaemon(true);
          return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
  }
}
