/*
 * Removes room border blocks from a fixed list of positions over several server ticks. The caller
 * invokes step repeatedly on the server thread. Each call advances a cursor through the copied
 * list and replaces border blocks with air, counting each one, until it reaches a block limit or a
 * time budget. When the cursor reaches the end, completion is deferred to a scheduled tick task
 * that records the total wall time and completes the future. A runtime failure completes the
 * future exceptionally instead, and cancel marks it done; in both cases later steps do nothing.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.block.VeiledBlocks;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class RoomBorderCleanupJob {
    private final ServerLevel level;
    private final List<BlockPos> positions;
    private final CompletableFuture<Void> future = new CompletableFuture<>();
    /**
     * Taken when the job is constructed, so the recorded wall time includes the gaps between
     * steps, not only the time spent inside them.
     */
    private final long started = System.nanoTime();
    /**
     * Index of the next position, and also the count reported by processed(); positions before it
     * are never revisited.
     */
    private int cursor;
    private int removed;
    /**
     * Set once the completion task is scheduled, because the future stays incomplete until that
     * task runs and the end-of-list branch would otherwise schedule it again.
     */
    private boolean completionQueued;

    public RoomBorderCleanupJob(ServerLevel level, AcousticTopology topology) {
        this(level, topology.roomBorderPositions());
    }

    public RoomBorderCleanupJob(ServerLevel level, List<BlockPos> positions) {
        this.level = level;
        // The list is copied at construction, so the caller's later changes to its own list do not
        // affect the job, and a null position fails here rather than partway through cleanup.
        this.positions = List.copyOf(positions);
    }

    public CompletableFuture<Void> future() {
        return future;
    }

    public int total() {
        return positions.size();
    }

    public int processed() {
        return cursor;
    }

    public int removed() {
        return removed;
    }

    public void cancel() {
        // Cancelling without interruption only marks the future; step notices it through isDone on
        // its next call.
        future.cancel(false);
    }

    /**
     * Removes room border blocks on the server thread, bounded by a block count and a time
     * budget per call. Once every position is processed, completion is reported from a
     * scheduled tick task.
     */
    public void step(int maxBlocks, long maxNanos) {
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Border cleanup requires server thread");
        if (future.isDone() || completionQueued) return;
        long tickStarted = System.nanoTime();
        int processed = 0;
        try (var ignored = PerformanceTimer.start(PerformanceStage.ROOM_BORDER_REMOVAL)) {
            // The block limit is checked before the clock, and the clock is checked before each
            // block, so a slow block can run past the budget. For example, 1000 positions with
            // maxBlocks 256 need at least four calls. A maxNanos of zero or less makes no progress
            // at all.
            while (cursor < positions.size() && processed < maxBlocks && System.nanoTime() -
            tickStarted < maxNanos) {
                var position = positions.get(cursor++);
                processed++;
                // Shifting by 4 turns block coordinates into chunk coordinates, so x = -1 gives
                // chunk -1. getChunkNow returns a chunk only if it is already loaded and never
                // loads one.
                var chunk = level.getChunkSource().getChunkNow(
                    position.getX() >> 4,
                    position.getZ() >> 4
                );
                // The cursor has already moved past this position, but the catch below completes
                // the future exceptionally, so no later step resumes from it.
                if (chunk == null)
                    throw new IllegalStateException("Room border chunk is not prepared");
                // Only room border blocks are replaced; any other block at a listed position is
                // counted as processed and left alone.
                if (level.getBlockState(position).is(VeiledBlocks.ROOM_BORDER)) {
                    level.setBlockAndUpdate(position, Blocks.AIR.defaultBlockState());
                    removed++;
                    PerformanceRegistry.shared.add(PerformanceCounter.ROOM_BORDERS_REMOVED, 1);
                }
            }
            // An empty position list reaches this branch on the first call, which queues
            // completion without removing anything.
            if (cursor == positions.size()) {
                completionQueued = true;
                level.getServer().schedule(new TickTask(
                    level.getServer().getTickCount(),
                    () -> {
                        PerformanceRegistry.shared.recordWall(
                            PerformanceStage.ROOM_BORDER_REMOVAL,
                            System.nanoTime() - started
                        );
                        future.complete(null);
                    }
                ));
            }
        } catch (RuntimeException failure) {
            future.completeExceptionally(failure);
        }
    }
}
