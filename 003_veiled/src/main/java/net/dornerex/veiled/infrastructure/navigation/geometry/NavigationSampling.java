package net.dornerex.veiled.infrastructure.navigation.geometry;

public final class NavigationSampling {
    private NavigationSampling() {}

    /** Packs the half-block grid x and z coordinates into one key, x in the high 32 bits. */
    public static long columnKey(double x, double z) {
        // Doubling and rounding snaps the coordinates to the half-block grid, so x = 1.25 becomes
        // 3 and decodes to 1.5. The mask stops a negative z from sign-extending into the x bits.
        return (long) (int) Math.round(x * 2) << 32
                | (int) Math.round(z * 2) & 0xffffffffL;
    }

    public static double x(long key) { return (int) (key >> 32) / 2.0; }

    public static double z(long key) { return (int) key / 2.0; }
}
