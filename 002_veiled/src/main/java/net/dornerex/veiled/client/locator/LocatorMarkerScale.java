package net.dornerex.veiled.client.locator;

import net.dornerex.veiled.config.LocatorBarMode;

/** Shared distance scale for both marker sprites and player-head diameter. */
public final class LocatorMarkerScale {
    private LocatorMarkerScale() {}
    public static int size(double distance, double mapDiameter, LocatorBarMode mode) {
        if (!mode.enabled()) return 0;
        // A map diameter below 1 counts as 1, which avoids dividing by zero. Distances beyond the
        // diameter get the farthest size.
        double fraction = Math.clamp(distance / Math.max(1.0, mapDiameter), 0, 1);
        // A nonlinear falloff keeps near markers distinguishable.
        double nearest = mode == LocatorBarMode.HEADS ? 15.0 : 11.0;
        double farthest = mode == LocatorBarMode.HEADS ? 8.0 : 3.0;
        // For example, a dot at half the diameter gives 0.5^0.45 ≈ 0.732, and 11 − 8 × 0.732 ≈ 5.1
        // rounds to 5.
        return (int) Math.round(nearest + (farthest - nearest) * Math.pow(fraction, 0.45));
    }
}
