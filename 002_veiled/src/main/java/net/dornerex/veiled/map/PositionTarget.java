/*
 * Anchor point with a horizontal radius and a vertical tolerance, both of which the constructor
 * requires to be finite and greater than zero.
 */
package net.dornerex.veiled.map;

import java.util.Objects;

public record PositionTarget(PositionAnchor anchor, double horizontalRadius,
        double verticalTolerance) {
    public PositionTarget {
        Objects.requireNonNull(anchor);
        if (!Double.isFinite(horizontalRadius) || horizontalRadius <= 0.0
                || !Double.isFinite(verticalTolerance) || verticalTolerance <= 0.0) {
            throw new IllegalArgumentException(
                    "Target tolerances must be positive and finite");
        }
    }

    public HorizontalRegion horizontalRegion() {
        return new HorizontalRegion(
                anchor.x(), anchor.z(), horizontalRadius);
    }

    /**
     * The horizontal test is delegated to HorizontalRegion on x and z, and the vertical band is
     * symmetric: with an anchor at y 64 and a tolerance of 3, y 66.5 passes and y 67.5 fails.
     */
    public boolean contains(double x, double y, double z) {
        return horizontalRegion().contains(x, z)
                && Math.abs(y - anchor.y()) <= verticalTolerance;
    }
}
