/*
 * Accumulates transport statistics from two sources: it implements PipeObserver itself for pipe
 * writes, blocked time and closes, and observer() hands out TransportObserver instances for queue
 * drops, ages, depths, writes and failures. Every update and drain synchronizes on the
 * TransportMetrics instance. drain copies the counters into a TransportWindow and resets them,
 * except queue depths, which carry over as running totals.
 */
package net.dornerex.veiled.hosting.transport;

import java.util.Arrays;
import java.util.EnumMap;

public final class TransportMetrics implements PipeObserver {

    public TransportObserver observer() {
        return new TransportObserver() {
            // Each observer remembers the last depth it reported, so depths from several observers
            // add up; for example, reports of 5 and 3 packets from two observers give a total of
            // 8.
            private final int[] previousPackets = new int[2], previousBytes = new int[2];

            @Override public void drop(Direction direction, Drop reason) {
                synchronized(TransportMetrics.this) {

                    drops[direction.ordinal()][reason.ordinal()]++;

                }
            }

            @Override public void queueAge(Direction direction, long nanoseconds) {
                // Negative ages are ignored; the sum and count give the mean age, and the maximum
                // restarts each window.
                if(nanoseconds < 0)

                    return;

                synchronized(TransportMetrics.this) {

                    int index = direction.ordinal();

                    ageCount[index]++;

                    ageNanos[index] += nanoseconds;

                    ageMaximum[index] = Math.max(ageMaximum[index], nanoseconds);

                }

            }

            // Depth is reported as an absolute value; only the change since the last report is added.
            @Override public void queueDepth(Direction direction, int packets,
                                             int bytes) {

                // Negative reports are dropped without updating the remembered previous depth.
                if(packets < 0 || bytes < 0)

                    return;

                synchronized(TransportMetrics.this) {

                    int index = direction.ordinal();

                    // Example: a previous report of 5 packets followed by 3 adds -2, leaving this
                    // observer's share of the total at 3.
                    TransportMetrics.this.packets[index] += packets - previousPackets[index];

                    TransportMetrics.this.bytes[index] += bytes - previousBytes[index];

                    previousPackets[index] = packets;

                    previousBytes[index] = bytes;

                }

            }

            @Override public void written(Direction direction, int bytes,
                                          long nanoseconds) {

                if(bytes < 0 || nanoseconds < 0)

                    return;

                synchronized(TransportMetrics.this) {

                    int index = direction.ordinal();

                    writeCount[index]++;

                    writeNanos[index] += nanoseconds;

                    writtenBytes[index] += bytes;

                }

            }

            @Override public void failed(Direction direction) {
                synchronized(TransportMetrics.this) {

                    failures[direction.ordinal()]++;

                }
            }

        };
    }

    /**
     * Time is counted for every write, but bytes only for completed ones; a write that did not
     * complete adds to pipeFailures instead. Negative values are clamped to 0.
     */
    @Override public synchronized void write(PipeObserver.Direction direction, int bytes, long nanoseconds,
                                             boolean completed) {
        int index = direction.ordinal();

        pipeWrites[index]++;

        pipeNanos[index] += Math.max(0, nanoseconds);

        if (completed) pipeBytes[index] += Math.max(0, bytes);

        else pipeFailures[index]++;

    }

    @Override public synchronized void blocked(PipeObserver.Direction direction, long nanoseconds) {
        int index = direction.ordinal();

        // Keeps the longest in-progress write seen in the window; the pipe reports a growing age
        // each second while a write stays blocked.
        pipeBlockedMaximum[index] = Math.max(pipeBlockedMaximum[index], nanoseconds);

    }

    @Override public synchronized void closed(PipeObserver.CloseReason reason) {
        pipeCloses[reason.ordinal()]++;

    }

    public synchronized TransportWindow drain() {
        EnumMap<TransportObserver.Direction, TransportWindow.QueueWindow> queues =
            new EnumMap<>(TransportObserver.Direction.class);

        for (var direction : DIRECTIONS) {
            int index = direction.ordinal();

            EnumMap<TransportObserver.Drop, Long> byReason = new EnumMap<>(TransportObserver.Drop.class);

            for (var reason : DROPS) byReason.put(reason, drops[index][reason.ordinal()]);

            queues.put(direction, new TransportWindow.QueueWindow(packets[index], bytes[index], failures[index],
                    ageCount[index], ageNanos[index], ageMaximum[index], writeCount[index], writeNanos[index],
                    writtenBytes[index], byReason));

            // Drop counters for this direction are cleared right after being copied.
            Arrays.fill(drops[index], 0);

        }

        EnumMap<PipeObserver.Direction, TransportWindow.PipeWindow> pipes =
            new EnumMap<>(PipeObserver.Direction.class);

        for (var direction : PipeObserver.Direction.values()) {
            int index = direction.ordinal();

            pipes.put(direction, new TransportWindow.PipeWindow(pipeWrites[index], pipeNanos[index],
                    pipeBytes[index], pipeFailures[index], pipeBlockedMaximum[index]));

        }

        EnumMap<PipeObserver.CloseReason, Long> closes = new EnumMap<>(PipeObserver.CloseReason.class);

        for (var reason : CLOSE_REASONS) closes.put(reason, pipeCloses[reason.ordinal()]);

        // Queue depths are gauges and carry over; every other counter restarts per window.
        for (var array : new long[][] { failures, ageCount, ageNanos, ageMaximum, writeCount,
        writeNanos, writtenBytes, pipeWrites, pipeNanos, pipeBytes, pipeFailures,
        pipeBlockedMaximum, pipeCloses }) Arrays.fill(array, 0);

        // The window constructor copies the maps, so these EnumMaps are not kept.
        return new TransportWindow(queues, pipes, closes);
    }

    /**
     * The per-direction arrays below have length 2, one slot for each constant of either direction
     * enum, indexed by ordinal.
     */
    private static final TransportObserver.Direction[] DIRECTIONS = TransportObserver.Direction.values();

    private static final TransportObserver.Drop[] DROPS = TransportObserver.Drop.values();

    private static final PipeObserver.CloseReason[] CLOSE_REASONS = PipeObserver.CloseReason.values();

    /**
     * Indexed by direction ordinal, then by drop reason ordinal.
     */
    private final long[][] drops = new long[DIRECTIONS.length][DROPS.length];

    private final long[] packets = new long[2], bytes = new long[2], failures = new long[2],
    ageCount = new long[2], ageNanos = new long[2], ageMaximum = new long[2],
    writeCount = new long[2], writeNanos = new long[2], writtenBytes = new long[2],
    pipeWrites = new long[2], pipeNanos = new long[2], pipeBytes = new long[2],
    pipeFailures = new long[2], pipeBlockedMaximum = new long[2],
    pipeCloses = new long[CLOSE_REASONS.length];

}
