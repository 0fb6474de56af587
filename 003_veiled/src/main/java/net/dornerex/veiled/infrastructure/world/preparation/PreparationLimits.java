/*
 * Per-tick budgets and size bounds for preparation work, checked when the record is constructed.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

public record PreparationLimits(
        int outstandingChunks,
        int participantsPerTick,
        long participantNanosPerTick,
        int borderBlocksPerTick,
        long borderNanosPerTick,
        int geometryWorkers,
        int geometryQueueCapacity) {
    /**
     * Uses 2 geometry workers and a geometry queue capacity of 16.
     */
    public PreparationLimits(
            int outstandingChunks,
            int participantsPerTick,
            long participantNanosPerTick,
            int borderBlocksPerTick,
            long borderNanosPerTick) {
        this(
                outstandingChunks,
                participantsPerTick,
                participantNanosPerTick,
                borderBlocksPerTick,
                borderNanosPerTick,
                2,
                16);
    }

    /**
     * Allows 8 outstanding chunks, 2 participants and 128 border blocks per tick, with 2 ms
     * (2,000,000 ns) budgets for each.
     */
    public static final PreparationLimits DEFAULT = new PreparationLimits(8, 2, 2_000_000, 128, 2_000_000);

    /**
     * Chunk and participant counts must be 1 to 1024, geometry workers 1 to 32 and queue capacity
     * 1 to 4096; the nanosecond budgets only need to be positive.
     */
    public PreparationLimits {
        if (outstandingChunks < 1
                || outstandingChunks > 1024
                || participantsPerTick < 1
                || participantsPerTick > 1024
                || participantNanosPerTick < 1
                || borderBlocksPerTick < 1
                || borderNanosPerTick < 1
                || geometryWorkers < 1
                || geometryWorkers > 32
                || geometryQueueCapacity < 1
                || geometryQueueCapacity > 4096) {
            throw new IllegalArgumentException(
                    "Preparation limits must be positive and chunk/player counts at most 1024");
        }
    }
}
