/*
 * Turns canvas zoom into a label text scale clamped to 0.75–2, and its size in canvas units.
 */
package net.dornerex.veiled.client.screen.cartography.render;

public final class MapLabelLayout {
    private MapLabelLayout() {}

    static double screenScale(double canvasScale) {
        return Math.clamp(canvasScale, 0.75, 2.0);
    }

    public static double canvasScale(double canvasScale) {
        return screenScale(canvasScale) / canvasScale;
    }
}
