/*
 * Gives callers a read-only view of one chunk preparation: the required chunk count, a completed
 * count read live from a shared AtomicInteger, and the future that yields the lease. cancel()
 * tears the whole preparation down.
 */
package net.dornerex.veiled.world;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChunkPreparationHandle {
  private final int requiredChunks;
  private final AtomicInteger completedChunks;
  private final PreparedChunkLease lease;
  private final CompletableFuture<PreparedChunkLease> future;
  private final Runnable cancelWork;

  ChunkPreparationHandle(
      int requiredChunks,
      AtomicInteger completedChunks,
      PreparedChunkLease lease,
      CompletableFuture<PreparedChunkLease> future) {
    // Without a cancel hook, cancelWork is a no-op.
    this(requiredChunks, completedChunks, lease, future, () -> {});
  }

  ChunkPreparationHandle(
      int requiredChunks,
      AtomicInteger completedChunks,
      PreparedChunkLease lease,
      CompletableFuture<PreparedChunkLease> future,
      Runnable cancelWork) {
    this.requiredChunks = requiredChunks;
    this.completedChunks = completedChunks;
    this.lease = lease;
    this.future = future;
    this.cancelWork = cancelWork;
  }

  public int requiredChunks() {
    return requiredChunks;
  }

  public int completedChunks() {
    return completedChunks.get();
  }

  public CompletableFuture<PreparedChunkLease> future() {
    return future;
  }

  /** Stops outstanding work, cancels the future and releases the lease's tickets. */
  public void cancel() {
    // Steps run in this order: outstanding work is stopped, the future is cancelled, then the
    // tickets are released. lease.release() throws IllegalStateException off the server thread
    // unless the lease was already released.
    cancelWork.run();
    future.cancel(false);
    lease.release();
  }
}
