/*
 * Describes an anchor point with two tolerances: a horizontal region of the given radius around x
 * and z, and a band around y.
 */
package net.dornerex.veiled.map.model.position;

import java.util.Objects;

import net.dornerex.veiled.map.model.geometry.HorizontalRegion;

public record PositionTarget(PositionAnchor anchor, double horizontalRadius, double verticalTolerance) {
    public PositionTarget {
        Objects.requireNonNull(anchor);
        // Zero, negative, NaN or infinite values are rejected for either tolerance.
        if (!Double.isFinite(horizontalRadius) || horizontalRadius <= 0.0D
                || !Double.isFinite(verticalTolerance) || verticalTolerance <= 0.0D) {
            throw new IllegalArgumentException("Target tolerances must be positive and finite");
        }
    }

    public HorizontalRegion horizontalRegion() {
        return new HorizontalRegion(anchor.x(), anchor.z(), horizontalRadius);
    }

    public boolean contains(double x, double y, double z) {
        // Both tests must pass; for example, anchor y 10 with tolerance 2 rejects y 12.5 even when
        // x and z match.
        return horizontalRegion().contains(x, z) && Math.abs(y - anchor.y()) <= verticalTolerance;
    }
}
