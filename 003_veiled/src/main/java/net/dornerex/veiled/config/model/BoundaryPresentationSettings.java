/*
 * Holds the visual parameters of a boundary effect: opacity, RGB tint, contrast, texture scale and
 * motion, inner and outer radius, and a reduced-motion flag. DEFAULT gives the fallback values,
 * and the compact constructor rejects out-of-range input.
 */
package net.dornerex.veiled.config.model;

public record BoundaryPresentationSettings(
        double opacity,
        int tintRgb,
        double contrast,
        double textureScale,
        double textureMotion,
        double innerRadius,
        double outerRadius,
        boolean reducedMotion) {
    public static final BoundaryPresentationSettings DEFAULT =
            new BoundaryPresentationSettings(
                    0.65D,
                    0x00A6CFFF,
                    1.0D,
                    2.0D,
                    0.08D,
                    0.55D,
                    0.95D,
                    false);

    public BoundaryPresentationSettings {
        // The negated comparisons make NaN fail each check. Opacity must be in 0..1, the tint must
        // fit in 24 bits, and contrast and scale must be finite and positive. The radii need 0 <=
        // inner < outer with outer finite, so DEFAULT's 0.55 and 0.95 pass. Texture motion only
        // has to be finite and may be negative.
        if (!(opacity >= 0.0D)
                || !(opacity <= 1.0D)
                || tintRgb < 0
                || tintRgb > 0x00FF_FFFF
                || !Double.isFinite(contrast)
                || contrast <= 0.0D
                || !Double.isFinite(textureScale)
                || textureScale <= 0.0D
                || !Double.isFinite(textureMotion)
                || !(innerRadius >= 0.0D)
                || !(innerRadius < outerRadius)
                || !Double.isFinite(outerRadius)) {
            throw new IllegalArgumentException(
                    "Invalid boundary presentation settings");
        }
    }
}
