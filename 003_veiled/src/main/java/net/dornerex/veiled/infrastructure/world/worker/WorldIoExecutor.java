/*
 * Runs world I/O callables on a ThreadPoolExecutor, by default a single daemon thread with a
 * bounded queue, and tracks each admitted operation as a Work in pending until it finishes. Each
 * Work exposes a result future, a finished future for when the worker is done with it, and a
 * cleanup future. A compare-and-set on its state decides whether the worker runs it or a cancel
 * skips it. A value produced after the result was already completed goes to the optional discard
 * consumer, and a failure there surfaces through cleanup. drain and terminate close admission and
 * then wait on the finished futures of pending work.
 */
package net.dornerex.veiled.infrastructure.world.worker;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;

/** Bounded daemon executor for world I/O. */
public final class WorldIoExecutor implements AutoCloseable {
  private final ThreadPoolExecutor executor;

  public WorldIoExecutor() {
    this("Veiled-World-IO", 64);
  }

  public WorldIoExecutor(String name, int capacity) {
    // One thread runs while up to capacity tasks wait, so the default allows 65 in flight; beyond
    // that, AbortPolicy rejects and enqueue turns the rejection into a failed result.
    if (capacity <= 0) throw new IllegalArgumentException("Queue capacity must be positive");
    this.executor =
        new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(capacity),
            task -> {
              Thread thread = new Thread(task, name);
              thread.setDaemon(true);
              return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
  }

  /**
   * The supplied pool's threads, queue and rejection policy are used as given; enqueue catches
   * only RejectedExecutionException.
   */
  public WorldIoExecutor(ThreadPoolExecutor executor) {
    this.executor = Objects.requireNonNull(executor);
  }

  /**
   * Guarded by this executor's monitor, it holds each Work from admission until finish, so the
   * drain, terminate and workersApartFrom calls wait only on outstanding work.
   */
  private final Set<Work<?>> pending = new HashSet<>();

  /**
   * Set false by drain and terminate, and nothing sets it back.
   */
  private boolean accepting = true;

  public synchronized <T> CompletableFuture<T> supply(Callable<T> operation) {
    return submit(operation).completion();
  }

  /** Admission result, completion, and a worker-finished signal. */
  public record Submission<T>(
      boolean admitted, CompletableFuture<T> completion, CompletableFuture<Void> workerFinished) {}

  /** Runnable that may throw checked exceptions. */
  @FunctionalInterface
  public interface ThrowingRunnable {
    void run() throws Exception;
  }

  /** Control and completion for one submitted operation. */
  public interface CancellableSubmission<T> extends AutoCloseable {
    boolean admitted();

    CompletableFuture<T> completion();

    CompletableFuture<Void> workerFinished();

    CompletableFuture<Void> cleanupFinished();

    void cancel();

    @Override
    default void close() {
      cancel();
    }
  }

  public <T> Submission<T> submit(Callable<T> operation) {
    // Plain submissions have no cancel hook or discard consumer, so terminate fails their result
    // instead of cancelling them.
    Work<T> work = enqueue(operation, null, null);
    return new Submission<>(work.admitted(), work.result, work.finished);
  }

  /**
   * Cancellation runs cancelResources once, cancels the result, and removes the work if it is still
   * queued; work that has already started is not interrupted by the executor.
   */
  public <T> CancellableSubmission<T> submitCancellable(
      Callable<T> operation, Runnable cancelResources) {
    return enqueue(operation, Objects.requireNonNull(cancelResources), null);
  }

  /** discardResult receives a value the worker produced after the result had already completed. */
  public <T> CancellableSubmission<T> submitCancellable(
      Callable<T> operation, Runnable cancelResources, Consumer<T> discardResult) {
    return enqueue(
        operation, Objects.requireNonNull(cancelResources), Objects.requireNonNull(discardResult));
  }

  private <T> Work<T> enqueue(
      Callable<T> operation, Runnable cancelResources, Consumer<T> discardResult) {
    Work<T> work = new Work<>(operation, cancelResources, discardResult);
    RuntimeException rejection = null;
    synchronized (this) {
      // The rejection is only recorded under the lock and completed after it is released, so
      // callbacks on the result do not run while holding the monitor.
      if (!accepting) {
        rejection = new RejectedExecutionException("World I/O is draining");
      } else {
        pending.add(work);
        try {
          executor.execute(work);
          work.admitted = true;
        } catch (RejectedExecutionException failure) {
          pending.remove(work);
          rejection = failure;
        }
      }
    }
    if (rejection != null) {
      work.result.completeExceptionally(rejection);
      // Finishing a rejected Work completes finished and cleanup, so workerFinished never hangs;
      // admitted stays false, so a later cancel does nothing.
      work.finish();
    }
    return work;
  }

  private final class Work<T> implements Runnable, CancellableSubmission<T> {
    /**
     * PENDING moves to RUNNING in run or to CANCELLED in cancel, and finish sets FINISHED; the
     * compare-and-set from PENDING decides whether the worker or cancel wins.
     */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int CANCELLED = 2;
    private static final int FINISHED = 3;
    private final Callable<T> operation;
    private final Runnable cancelResources;
    private final Consumer<T> discardResult;
    private final AtomicInteger state = new AtomicInteger();
    /**
     * Makes sure cancelResources runs at most once, even when cancel is called concurrently.
     */
    private final AtomicBoolean cancellation = new AtomicBoolean();
    private final CompletableFuture<T> result = new CompletableFuture<>();
    private final CompletableFuture<Void> finished = new CompletableFuture<>();
    private final CompletableFuture<Void> cleanup = new CompletableFuture<>();
    private Throwable discardFailure;
    private volatile boolean admitted;

    Work(Callable<T> operation, Runnable cancelResources, Consumer<T> discardResult) {
      this.operation = operation;
      this.cancelResources = cancelResources;
      this.discardResult = discardResult;
    }

    @Override
    public boolean admitted() {
      return admitted;
    }

    @Override
    public CompletableFuture<T> completion() {
      return result;
    }

    @Override
    public CompletableFuture<Void> workerFinished() {
      return finished;
    }

    @Override
    public CompletableFuture<Void> cleanupFinished() {
      return cleanup.copy();
    }

    @Override
    public void cancel() {
      if (!admitted || finished.isDone() || !cancellation.compareAndSet(false, true)) return;
      // This is true only if the worker has not started; run then sees CANCELLED and skips the
      // callable.
      boolean queued = state.compareAndSet(PENDING, CANCELLED);
      try {
        if (cancelResources != null) cancelResources.run();
      } catch (RuntimeException failure) {
        System.getLogger(WorldIoExecutor.class.getName())
            .log(
                System.Logger.Level.WARNING, "I/O cancellation resource cleanup failed", failure);
      } finally {
        // If the worker has already completed the result, this has no effect; otherwise a value
        // produced later fails result.complete and is handed to discardResult.
        result.cancel(false);
        // Once removed from the queue, no thread will call run, so finish must happen here; if
        // removal fails, run still reaches finish through its finally block.
        if (queued && executor.remove(this)) finish();
      }
    }

    private void finish() {
      state.set(FINISHED);
      if (discardFailure == null) cleanup.complete(null);
      else cleanup.completeExceptionally(discardFailure);
      // finished is completed after cleanup, so anyone woken by finished already sees cleanup
      // settled.
      finished.complete(null);
      synchronized (WorldIoExecutor.this) {
        pending.remove(this);
      }
    }

    @Override
    public void run() {
      try {
        // A Work that is CANCELLED, or finished by terminate, skips the callable, but the finally
        // block still calls finish.
        if (!state.compareAndSet(PENDING, RUNNING)) return;
        T value = operation.call();
        // complete returns false when the result was already cancelled or failed, for example by
        // terminate, and the value then goes to discardResult; with no consumer it is dropped.
        if (!result.complete(value) && discardResult != null) {
          try {
            discardResult.accept(value);
          } catch (Throwable failure) {
            discardFailure = failure;
          }
        }
      } catch (Throwable failure) {
        result.completeExceptionally(failure);
      } finally {
        finish();
      }
    }
  }

  public <T> CompletableFuture<T> supplyTimed(PerformanceStage stage, Callable<T> operation) {
    return submitTimed(stage, operation).completion();
  }

  public <T> Submission<T> submitTimed(PerformanceStage stage, Callable<T> operation) {
    // Queue wait and wall time are both measured from this point, before the task enters the
    // queue.
    long submitted = System.nanoTime();
    Submission<T> work =
        submit(
            () -> {
              PerformanceRegistry.shared.recordQueueWait(stage, System.nanoTime() - submitted);
              return PerformanceTimer.measure(stage, operation);
            });
    work.completion()
        .whenComplete(
            (ignored, failure) ->
                PerformanceRegistry.shared.recordWall(stage, System.nanoTime() - submitted));
    return work;
  }

  public CompletableFuture<Void> runTimed(PerformanceStage stage, ThrowingRunnable operation) {
    return supplyTimed(
        stage,
        () -> {
          operation.run();
          return null;
        });
  }

  public CompletableFuture<Void> run(ThrowingRunnable operation) {
    return supply(
        () -> {
          operation.run();
          return null;
        });
  }

  /** Stops new work and waits for admitted work. */
  public synchronized CompletableFuture<Void> drain() {
    accepting = false;
    // shutdown still runs queued tasks; the returned future covers only work pending at this call,
    // and with none it is already complete.
    executor.shutdown();
    return CompletableFuture.allOf(
        pending.stream().map(work -> work.finished).toArray(CompletableFuture[]::new));
  }

  /** Waits for admitted work outside one caller-owned operation. */
  synchronized CompletableFuture<Void> workersApartFrom(CancellableSubmission<?> detached) {
    // Work is compared by identity, so only the passed submission itself is excluded.
    return CompletableFuture.allOf(
        pending.stream()
            .filter(work -> work != detached)
            .map(work -> work.finished)
            .toArray(CompletableFuture[]::new));
  }

  /**
   * Stops new work, cancels pending cancellable work, fails the results of other pending work, and
   * waits for every pending worker to finish.
   */
  public CompletableFuture<Void> terminate() {
    List<Runnable> queued;
    List<Work<?>> owned;
    synchronized (this) {
      accepting = false;
      // shutdownNow removes queued tasks and interrupts running worker threads; pending is copied
      // under the lock because finish removes from it.
      queued = executor.shutdownNow();
      owned = List.copyOf(pending);
    }
    for (Work<?> work : owned) {
      // For queued work, executor.remove now fails because the queue was drained, so its finish
      // comes from the loop below.
      if (work.cancelResources != null) work.cancel();
      else work.result.completeExceptionally(new CancellationException("World I/O terminated"));
    }
    // Tasks removed by shutdownNow will never run, so they are finished here to complete their
    // finished futures.
    for (Runnable task : queued) if (task instanceof Work<?> work) work.finish();
    return CompletableFuture.allOf(
        owned.stream().map(work -> work.finished).toArray(CompletableFuture[]::new));
  }

  @Override
  public void close() {
    // close only drains: queued work still runs and nothing is cancelled.
    drain();
  }
}
