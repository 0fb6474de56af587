package net.dornerex.veiled.world;

public record MatchPreparationProgress(
    MatchPreparationStage stage, long completed, long total, String detail) {
  /**
   * Zero counts and an empty detail, for stages with no measured work.
   */
  public static MatchPreparationProgress stage(MatchPreparationStage stage) {
    return new MatchPreparationProgress(stage, 0, 0, "");
  }
}
