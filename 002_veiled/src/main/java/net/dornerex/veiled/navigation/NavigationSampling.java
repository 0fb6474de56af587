/*
 * Packs x and z, each rounded to the nearest half, into one long key and reads them back; for
 * example, x 1.3 is stored as 3 in the high half and reads back as 1.5.
 */
package net.dornerex.veiled.navigation;

public final class NavigationSampling {
    private NavigationSampling() {
    }

    public static long columnKey(double x, double z) {
        return ((long) (int) Math.round(x * 2) << 32) | ((int) Math.round(z * 2) & 0xFFFF_FFFFL);
    }

    public static double x(long key) {
        return (int) (key >> 32) / 2.0;
    }

    public static double z(long key) {
        return (int) key / 2.0;
    }
}
