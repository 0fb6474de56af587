package net.dornerex.veiled.infrastructure.world.worker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Owner-thread mailbox for one cancellable I/O result. */
public final class OwnerResultMailbox<T> implements AutoCloseable {
  public record Result<T>(T value, Throwable failure) {}

  private enum State {
    WAITING,
    OFFERED,
    TAKEN,
    CLOSED_WAITING,
    CLOSED
  }

  private final WorldIoExecutor.CancellableSubmission<T> work;
  private final Consumer<T> discard;
  private final CompletableFuture<Void> ownershipSettled = new CompletableFuture<>();
  private final CompletableFuture<Void> settled;
  private State state = State.WAITING;
  private Result<T> offered;

  public OwnerResultMailbox(WorldIoExecutor.CancellableSubmission<T> work, Consumer<T> discard) {
    this.work = Objects.requireNonNull(work);
    this.discard = Objects.requireNonNull(discard);
    this.settled =
        CompletableFuture.allOf(ownershipSettled, work.workerFinished(), work.cleanupFinished());
    work.completion().whenComplete(this::receive);
  }

  private void receive(T value, Throwable failure) {
    synchronized (this) {
      if (state == State.WAITING) {
        offered = new Result<>(value, failure);
        state = State.OFFERED;
        return;
      }
      // Throwing here fails only the whenComplete stage, not the worker.
      if (state != State.CLOSED_WAITING) {
        throw new IllegalStateException("Worker already offered a result");
      }
      state = State.CLOSED;
    }
    // This runs outside the lock so the discard callback never holds the mailbox monitor. A
    // cancelled result arrives with a null value, so only ownership is settled.
    discardAndSettle(value);
  }

  /**
   * Returns the result once the worker has finished, or null while it is still running or when no
   * result is waiting.
   */
  public Result<T> takeAfterWorkerReturned() {
    // Even a completed result is held until the worker has returned, so callers poll again. Null
    // means "not yet or nothing waiting", not failure.
    if (!work.workerFinished().isDone()) return null;
    Result<T> result;
    synchronized (this) {
      if (state != State.OFFERED) return null;
      result = offered;
      offered = null;
      state = State.TAKEN;
    }
    ownershipSettled.complete(null);
    return result;
  }

  @Override
  public void close() {
    Result<T> unclaimed;
    synchronized (this) {
      if (state == State.WAITING) {
        state = State.CLOSED_WAITING;
        unclaimed = null;
      } else if (state == State.OFFERED) {
        unclaimed = offered;
        offered = null;
        state = State.CLOSED;
      } else {
        // For TAKEN and CLOSED, close does nothing; a taken value belongs to the caller.
        return;
      }
    }
    // This runs outside the lock. While WAITING, cancelling the result may run receive on this
    // thread; receive finds CLOSED_WAITING and settles ownership.
    work.cancel();
    if (unclaimed != null) discardAndSettle(unclaimed.value());
  }

  private void discardAndSettle(T value) {
    try {
      if (value != null) discard.accept(value);
      ownershipSettled.complete(null);
    } catch (Throwable failure) {
      // A failing discard makes settled() fail instead of never completing.
      ownershipSettled.completeExceptionally(failure);
    }
  }

  /** Completes when the worker has returned. */
  public CompletableFuture<Void> workerReturned() {
    // Returns a copy so callers cannot complete the shared future.
    return work.workerFinished().copy();
  }

  /**
   * Completes when the worker and its cleanup have finished and output ownership has been
   * transferred or discarded.
   */
  public CompletableFuture<Void> settled() {
    return settled.copy();
  }

  /** Waits for I/O work that is unrelated to this operation. */
  public CompletableFuture<Void> otherWorkers(WorldIoExecutor executor) {
    return executor.workersApartFrom(work);
  }
}
