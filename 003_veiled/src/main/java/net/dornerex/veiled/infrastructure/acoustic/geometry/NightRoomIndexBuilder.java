/*
 * Labels every grid cell with a room number using a breadth-first flood fill that runs in budgeted
 * steps, so the work can be spread across calls. Cells are scanned in index order as seeds, and
 * each unlabelled cell with a medium starts a new room. The queue then spreads that room through
 * every face the geometry lets sound cross. The rooms array, queue and counters persist between
 * step calls, and finish may only be called once complete reports true. buildAll repeats steps of
 * 4096 until done, checking for thread interruption before each batch.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.minecraft.core.Direction;

public final class NightRoomIndexBuilder {
    private static final Direction[] DIRECTIONS = Direction.values();
    private final AcousticGrid grid;
    private final PublishedAcousticGeometry geometry;
    /**
     * Room number for each cell index; -1 means not yet reached, and cells without a medium keep
     * -1 for good.
     */
    private final int[] rooms;
    private final IntQueue queue = new IntQueue();
    /**
     * Index of the next cell to try as a seed; it also serves as the count of seeds already
     * checked.
     */
    private int nextSeed;
    private int nextRoom;
    /**
     * Id of the room currently being flooded; every cell the queue reaches gets this id.
     */
    private int activeRoom = -1;
    /**
     * Total work units used across all step calls.
     */
    private long processed;

    public NightRoomIndexBuilder(AcousticGrid grid) {
        this(grid, new PublishedAcousticGeometry(grid, List.of()));
    }

    public NightRoomIndexBuilder(AcousticGrid grid, PublishedAcousticGeometry geometry) {
        this.grid = grid;
        this.geometry = geometry;
        rooms = new int[grid.cellCount()];
        Arrays.fill(rooms, -1);
    }

    public boolean complete() {
        return nextSeed >= grid.cellCount() && queue.isEmpty();
    }

    public long processed() {
        return processed;
    }

    public int seedsProcessed() {
        return nextSeed;
    }

    /**
     * Each unit of budget is either one seed check or one dequeued cell, so the return value is
     * below budget only when the build completed mid-call.
     */
    public int step(int budget) {
        if (budget <= 0)
            throw new IllegalArgumentException("Room budget must be positive");
        int used = 0;
        // A new seed is taken only after the queue drains, so each room is flooded fully before
        // the next starts and ids rise with each room's lowest cell index.
        while (used < budget && !complete()) {
            if (queue.isEmpty())
                findNextSeed();
            else
                expandOne();
            used++;
        }
        processed += used;
        return used;
    }

    private void findNextSeed() {
        int seed = nextSeed++;
        // Seeds already reached by an earlier flood, or without a medium, are skipped but still
        // cost one unit.
        if (rooms[seed] != -1 || geometry.mediumAt(seed) == null)
            return;
        activeRoom = nextRoom++;
        rooms[seed] = activeRoom;
        queue.add(seed);
    }

    private void expandOne() {
        int current = queue.remove();
        for (Direction direction : DIRECTIONS) {
            int next = grid.neighbor(current, direction);
            // Cells are labelled when enqueued rather than when dequeued, so each cell enters the
            // queue at most once; a negative neighbor index is off the grid.
            if (next >= 0 && rooms[next] == -1 && geometry.canCross(current, next, direction)) {
                rooms[next] = activeRoom;
                queue.add(next);
            }
        }
    }

    public NightRoomIndex finish() {
        if (!complete())
            throw new IllegalStateException("Night rooms are not complete");
        return new NightRoomIndex(grid, rooms);
    }

    public static NightRoomIndex buildAll(AcousticGrid grid) {
        return buildAll(grid, new PublishedAcousticGeometry(grid, List.of()));
    }

    public static NightRoomIndex buildAll(AcousticGrid grid, PublishedAcousticGeometry geometry) {
        return buildAll(grid, geometry, () -> {
        });
    }

    static NightRoomIndex buildAll(AcousticGrid grid, PublishedAcousticGeometry geometry, Runnable checkpoint) {
        NightRoomIndexBuilder builder = new NightRoomIndexBuilder(grid, geometry);
        while (!builder.complete()) {
            if (Thread.currentThread().isInterrupted())
                throw new CancellationException("Room build cancelled");
            checkpoint.run();
            builder.step(4096);
        }
        return builder.finish();
    }
}
