/*
 * Holds nullable overrides for match-end audio. resolve fills each null field from a base, and all
 * copies every field of a settings value.
 */
package net.dornerex.veiled.config.model;

public record MatchEndAudioOverrides(
        Integer clearCost,
        Integer outerCost,
        Double farLowPassAlpha) {

    /**
     * The merged values go through MatchEndAudioSettings' checks, so setting only outerCost to 5
     * over the default clearCost of 10 throws.
     */
    public MatchEndAudioSettings resolve(final MatchEndAudioSettings baseSettings) {
        return new MatchEndAudioSettings(
                this.clearCost == null ? baseSettings.clearCost() : this.clearCost,
                this.outerCost == null ? baseSettings.outerCost() : this.outerCost,
                this.farLowPassAlpha == null
                        ? baseSettings.farLowPassAlpha()
                        : this.farLowPassAlpha);
    }

    public static MatchEndAudioOverrides all(final MatchEndAudioSettings settings) {
        return new MatchEndAudioOverrides(
                settings.clearCost(),
                settings.outerCost(),
                settings.farLowPassAlpha());
    }
}
