/*
 * Labels connected night cells with room numbers by breadth-first flood fill. Seeds are tried one
 * cell at a time in index order, and rooms are numbered from 0 in the order their seeds are found.
 * The work can be spread over step calls with a budget or done at once by buildAll; finish then
 * wraps the label array in a NightRoomIndex.
 */
package net.dornerex.veiled.acoustic;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.minecraft.core.Direction;

/** Deterministically labels connected night-crossable cells in bounded steps. */
public final class NightRoomIndexBuilder {
    private static final Direction[] DIRECTIONS = Direction.values();
    private final AcousticGrid grid;
    private final PublishedAcousticGeometry geometry;
    private final int[] rooms;
    private final IntQueue queue = new IntQueue();
    private int nextSeed;
    private int nextRoom;
    private int activeRoom = NightRoomIndex.NO_ROOM;
    private long processed;

    public NightRoomIndexBuilder(AcousticGrid grid) {
        this(grid, new PublishedAcousticGeometry(grid, List.of()));
    }

    public NightRoomIndexBuilder(AcousticGrid grid, PublishedAcousticGeometry geometry) {
        this.grid = grid;
        this.geometry = geometry;
        rooms = new int[grid.cellCount()];
        Arrays.fill(rooms, NightRoomIndex.NO_ROOM);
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
     * Each unit of budget is one seed check or one queued cell's expansion. The return falls below
     * budget only once labelling is complete.
     */
    public int step(int budget) {
        if (budget <= 0) {
            throw new IllegalArgumentException("Room budget must be positive");
        }
        int used;
        for (used = 0; used < budget && !complete(); used++) {
            if (queue.isEmpty()) {
                findNextSeed();
            } else {
                expandOne();
            }
        }
        processed += used;
        return used;
    }

    private void findNextSeed() {
        int seed = nextSeed++;
        // Cells already labelled or without a medium start no room, so every room number gets at
        // least its seed cell.
        if (rooms[seed] != NightRoomIndex.NO_ROOM) {
            return;
        }
        if (geometry.mediumAt(seed) == null) {
            return;
        }
        activeRoom = nextRoom++;
        rooms[seed] = activeRoom;
        queue.add(seed);
    }

    private void expandOne() {
        int current = queue.remove();
        for (Direction direction : DIRECTIONS) {
            int next = grid.neighbor(current, direction);
            // A neighbor is labelled only when it is unlabelled and crossable from current in this
            // direction. Labelling it before queueing keeps each cell in the queue at most once.
            if (next >= 0
                    && rooms[next] == NightRoomIndex.NO_ROOM
                    && geometry.canCross(current, next, direction)) {
                rooms[next] = activeRoom;
                queue.add(next);
            }
        }
    }

    public NightRoomIndex finish() {
        if (!complete()) {
            throw new IllegalStateException("Night rooms are not complete");
        }
        // The builder's array is passed on without copying; once complete, step changes nothing
        // more.
        return new NightRoomIndex(grid, rooms);
    }

    public static NightRoomIndex buildAll(AcousticGrid grid) {
        return buildAll(grid, new PublishedAcousticGeometry(grid, List.of()));
    }

    public static NightRoomIndex buildAll(AcousticGrid grid, PublishedAcousticGeometry geometry) {
        NightRoomIndexBuilder builder = new NightRoomIndexBuilder(grid, geometry);
        // Runs the same seed-and-expand loop with no budget, checking for interruption before each
        // unit, and leaves processed unchanged.
        while (!builder.complete()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Room build cancelled");
            }
            if (builder.queue.isEmpty()) {
                builder.findNextSeed();
            } else {
                builder.expandOne();
            }
        }
        return builder.finish();
    }
}
