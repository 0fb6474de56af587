/*
 * Removes room border blocks from a server level in slices spread across ticks. Each step call, on
 * the server thread, visits positions from a saved cursor until a block count or time budget runs
 * out. Once the last position is visited, a server task is queued that records the wall time since
 * construction and completes the future. A runtime failure while stepping fails the future
 * instead.
 */
package net.dornerex.veiled.world;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.block.VeiledBlocks;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class RoomBorderCleanupJob {
    private final ServerLevel level;
    private final List<BlockPos> positions;
    /**
     * Completed normally by the queued task, exceptionally by a failed step, or cancelled by
     * cancel; step does nothing once it is done.
     */
    private final CompletableFuture<Void> future = new CompletableFuture<>();
    private final long started = System.nanoTime();
    private int cursor;
    private int removed;
    /**
     * Set when the completion task has been queued, so further steps before that task runs do not
     * queue it a second time.
     */
    private boolean completionQueued;

    public RoomBorderCleanupJob(ServerLevel level, AcousticTopology topology) {
        this(level, topology.roomBorderPositions());
    }

    public RoomBorderCleanupJob(ServerLevel level, List<BlockPos> positions) {
        this.level = level;
        this.positions = List.copyOf(positions);
    }

    public CompletableFuture<Void> future() { return future; }
    public int total() { return positions.size(); }
    public int processed() { return cursor; }
    public int removed() { return removed; }
    public void cancel() { future.cancel(false); }

    public void step(int maxBlocks, long maxNanos) {
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Border cleanup requires server thread");
        if (future.isDone() || completionQueued) return;
        long tickStarted = System.nanoTime();
        int processed = 0;
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.ROOM_BORDER_REMOVAL)) {
            // The time is checked before each block. With 300 positions and a limit of 128 blocks,
            // steps handle 128, 128 and 44 positions, and the third step queues completion. An
            // empty list queues it on the first step.
            while (cursor < positions.size() && processed < maxBlocks
                    && System.nanoTime() - tickStarted < maxNanos) {
                BlockPos pos = positions.get(cursor++);
                // Only chunks that are already loaded are read; a missing chunk fails the whole
                // job instead of loading the chunk here.
                if (level.getChunkSource().getChunkNow(pos.getX()>>4, pos.getZ()>>4) == null)
                    throw new IllegalStateException("Room border chunk is not prepared");
                if (level.getBlockState(pos).is(VeiledBlocks.ROOM_BORDER)) {
                    level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    removed++;
                    PerformanceRegistry.shared.add(PerformanceCounter.ROOM_BORDERS_REMOVED, 1L);
                }
                processed++;
            }
            if (cursor == positions.size()) {
                completionQueued = true;
                level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () -> {
                    PerformanceRegistry.shared.recordWall(PerformanceStage.ROOM_BORDER_REMOVAL,
                            System.nanoTime() - started);
                    future.complete(null);
                }));
            }
        } catch (RuntimeException failure) {
            future.completeExceptionally(failure);
        }
    }
}
