/*
 * Holds match-end audio values that are checked when built; defaults() gives 10, 50 and 0.3, which
 * pass.
 */
package net.dornerex.veiled.config.model;

public record MatchEndAudioSettings(
        int clearCost,
        int outerCost,
        double farLowPassAlpha) {

    /**
     * Requires 0 <= clearCost < outerCost <= 256 and a finite farLowPassAlpha above 0 and at most
     * 1.
     */
    public MatchEndAudioSettings {
        if (clearCost < 0 || outerCost <= clearCost || outerCost > 256
                || !Double.isFinite(farLowPassAlpha) || farLowPassAlpha <= 0.0
                || farLowPassAlpha > 1.0) {
            throw new IllegalArgumentException("Invalid match-end audio envelope");
        }
    }

    public static MatchEndAudioSettings defaults() {
        return new MatchEndAudioSettings(10, 50, 0.3);
    }
}
