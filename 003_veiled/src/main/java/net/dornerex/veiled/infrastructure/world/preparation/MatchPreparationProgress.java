/*
 * A progress report for one stage, with completed and total counts and a detail text.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

public record MatchPreparationProgress(
        MatchPreparationStage stage,
        long completed,
        long total,
        String detail) {
    /**
     * For stages with no counted work: both counts are zero and the detail is empty.
     */
    public static MatchPreparationProgress stage(MatchPreparationStage stage) {
        return new MatchPreparationProgress(stage, 0, 0, "");
    }
}
