/*
 * Gives callers a view of a chunk preparation's progress and result: the required count, a live
 * completed counter shared with the preparing code, and the future that yields the prepared lease.
 * cancel stops the work, cancels the future and then releases the lease, in that order.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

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
            CompletableFuture<PreparedChunkLease> future
    ) {
        // Without a cancel action, cancel only cancels the future and releases the lease.
        this(requiredChunks, completedChunks, lease, future, () -> {});
    }

    ChunkPreparationHandle(
            int requiredChunks,
            AtomicInteger completedChunks,
            PreparedChunkLease lease,
            CompletableFuture<PreparedChunkLease> future,
            Runnable cancelWork
    ) {
        this.requiredChunks = requiredChunks;
        this.completedChunks = completedChunks;
        this.lease = lease;
        this.future = future;
        this.cancelWork = cancelWork;
    }

    public int requiredChunks() { return requiredChunks; }
    public int completedChunks() { return completedChunks.get(); }
    public CompletableFuture<PreparedChunkLease> future() { return future; }

    /**
     * Stopping the work comes first. cancel(false) does not interrupt anything already running.
     */
    public void cancel() {
        cancelWork.run();
        future.cancel(false);
        lease.release();
    }
}
