/*
 * Closed set of vertical limits: none, a band for the feet height, or a band for the body's
 * height; both bands reject non-finite bounds and empty or inverted intervals at construction.
 */
package net.dornerex.veiled.position.boundary;

public sealed interface VerticalPolicy {
    record Unbounded() implements VerticalPolicy {
    }

    record RecoveryBand(double minFeetY, double maxFeetY) implements VerticalPolicy {
        public RecoveryBand {
            requireInterval(minFeetY, maxFeetY);
        }
    }

    record SolidBand(double minBodyY, double maxBodyY) implements VerticalPolicy {
        public SolidBand {
            requireInterval(minBodyY, maxBodyY);
        }
    }

    private static void requireInterval(double min, double max) {
        if (!Double.isFinite(min) || !Double.isFinite(max) || min >= max) {
            throw new IllegalArgumentException("Invalid vertical boundary interval");
        }
    }
}
