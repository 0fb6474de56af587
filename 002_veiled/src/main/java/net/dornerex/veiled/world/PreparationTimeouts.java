/*
 * Validated per-stage timeout budgets in milliseconds; every budget must be strictly positive.
 */
package net.dornerex.veiled.world;

/** Timeout budgets for the match preparation stages. */
public record PreparationTimeouts(
    long createWorldMillis,
    long chunkLoadMillis,
    long acousticMillis,
    long sessionMillis) {
  public PreparationTimeouts {
    if (createWorldMillis <= 0
        || chunkLoadMillis <= 0
        || acousticMillis <= 0
        || sessionMillis <= 0) {
      throw new IllegalArgumentException("Preparation timeouts must be positive");
    }
  }

  /**
   * Acoustic stages share one budget and session stages share another. READY, FAILED and CANCELLED
   * get Long.MAX_VALUE, which is effectively no limit. The switch has no default, so a new stage
   * constant fails compilation until it gets a case.
   */
  public long forStage(MatchPreparationStage stage) {
    return switch (stage) {
      case CREATING_RUNTIME -> createWorldMillis;
      case LOADING_CHUNKS -> chunkLoadMillis;
      case LOADING_ACOUSTICS, SCANNING_ACOUSTICS, BUILDING_ROOMS, VALIDATING_ACOUSTICS ->
          acousticMillis;
      case REMOVING_ROOM_BORDERS,
          VALIDATING_PORTALS,
          PREPARING_SESSION,
          INITIALIZING_PARTICIPANTS,
          WAITING_FOR_CLIENTS -> sessionMillis;
      case READY, FAILED, CANCELLED -> Long.MAX_VALUE;
    };
  }
}
