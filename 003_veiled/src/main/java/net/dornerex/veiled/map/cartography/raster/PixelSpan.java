/*
 * Holds one horizontal run of cells on an 8192 by 8192 page, in a color that is either 0 or fully
 * opaque.
 */
package net.dornerex.veiled.map.cartography.raster;

public record PixelSpan(int x, int y, int length, int color) {

    public PixelSpan {
        // The test x > 8192 - length bounds the run's end without an add that could overflow.
        if (x < 0
                || y < 0
                || length < 1
                || x > 8192 - length
                || y >= 8192
                || (color != 0 && color >>> 24 != 255)) {
            throw new IllegalArgumentException("Invalid pixel span");
        }
    }
}
