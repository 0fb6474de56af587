/*
 * Validated preparation budgets. The five-argument constructor fills in 2 geometry workers and a
 * queue capacity of 16.
 */
package net.dornerex.veiled.world;

/** Per-tick work budgets and geometry worker settings for match preparation. */
public record PreparationLimits(
    int outstandingChunks,
    int participantsPerTick,
    long participantNanosPerTick,
    int borderBlocksPerTick,
    long borderNanosPerTick,
    int geometryWorkers,
    int geometryQueueCapacity) {

  /** Constructor with the default geometry worker count and queue capacity. */
  public PreparationLimits(
      int loadedChunksPerTick,
      int participantsPerTick,
      long participantNanos,
      int borderColumnsPerTick,
      long borderNanos) {
    // loadedChunksPerTick is stored as outstandingChunks, and borderColumnsPerTick as
    // borderBlocksPerTick.
    this(loadedChunksPerTick, participantsPerTick, participantNanos, borderColumnsPerTick,
        borderNanos, 2, 16);
  }

  /**
   * Defaults: 8 outstanding chunks; 2 participants and 2,000,000 participant nanos per tick; 128
   * border blocks and 2,000,000 border nanos per tick.
   */
  public static final PreparationLimits DEFAULT =
      new PreparationLimits(8, 2, 2_000_000, 128, 2_000_000);

  /**
   * Allowed ranges: outstanding chunks and participants 1 to 1024, workers 1 to 32, queue capacity
   * 1 to 4096. Both time budgets and the border count must be at least 1.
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
        || geometryQueueCapacity > 4_096) {
      throw new IllegalArgumentException(
          "Preparation limits must be positive and chunk/player counts at most 1024");
    }
  }
}
