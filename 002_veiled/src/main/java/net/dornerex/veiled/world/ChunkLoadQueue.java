/*
 * Loads a batch of packed chunk positions through an asynchronous request function, keeping at
 * most capacity requests outstanding, and reports the whole batch through one future. pump()
 * starts requests until the limit is reached. Each completion goes through the schedule consumer,
 * which frees the slot, runs the completion hooks and calls pump() again to refill it. The first
 * failure fails the future and drops the positions still queued. pump() must be called once to
 * start the work.
 */
package net.dornerex.veiled.world;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;

/** Bounds outstanding asynchronous chunk requests and continues work through the scheduler. */
final class ChunkLoadQueue {
  private final ArrayDeque<Long> pending;
  private final int capacity;
  private final Consumer<Runnable> schedule;
  private final LongConsumer acquire;
  private final LongFunction<CompletableFuture<?>> request;
  private final Runnable completed;
  private final LongConsumer onChunkReady;
  private final CompletableFuture<Void> future = new CompletableFuture<>();
  /**
   * Counts requests that have started but whose scheduled callback has not yet run. pump() starts
   * no new request while this equals capacity.
   */
  private int inFlight;

  ChunkLoadQueue(
      Collection<Long> positions,
      int capacity,
      Consumer<Runnable> schedule,
      LongConsumer acquire,
      LongFunction<CompletableFuture<?>> request,
      Runnable completed) {
    this(positions, capacity, schedule, acquire, request, completed, unused -> {});
  }

  ChunkLoadQueue(
      Collection<Long> positions,
      int capacity,
      Consumer<Runnable> schedule,
      LongConsumer acquire,
      LongFunction<CompletableFuture<?>> request,
      Runnable completed,
      LongConsumer onChunkReady) {
    if (capacity <= 0) {
      throw new IllegalArgumentException("Outstanding chunk limit must be positive");
    }
    // Duplicates are dropped and first-seen order is kept: positions [5, 7, 5, 9] are queued as 5,
    // 7, 9.
    this.pending = new ArrayDeque<>(new LinkedHashSet<>(positions));
    this.capacity = capacity;
    this.schedule = schedule;
    this.acquire = acquire;
    this.request = request;
    this.completed = completed;
    this.onChunkReady = onChunkReady;
  }

  CompletableFuture<Void> future() {
    return future;
  }

  /**
   * The future is then done, so requests already in flight still finish, but their callbacks only
   * decrement inFlight and return. Later pump() calls do nothing.
   */
  void cancel() {
    future.cancel(false);
    pending.clear();
  }

  void pump() {
    try (var ignored = PerformanceTimer.start(PerformanceStage.CHUNK_PREPARE)) {
      if (future.isDone()) {
        return;
      }
      // With capacity 2 and the queue 5, 7, 9, this starts 5 and 7. Position 9 waits until a
      // callback frees a slot and calls pump() again.
      while (inFlight < capacity && !pending.isEmpty()) {
        long packed = pending.removeFirst();
        try {
          acquire.accept(packed);
          inFlight++;
          request.apply(packed)
              .whenComplete(
                  (unused, failure) ->
                      schedule.accept(
                          () -> {
                            inFlight--;
                            if (future.isDone()) {
                              return;
                            }
                            if (failure != null) {
                              future.completeExceptionally(failure);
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
      // On the first call with an empty position list, this completes the future immediately.
      if (pending.isEmpty() && inFlight == 0) {
        future.complete(null);
      }
    }
  }
}
