/*
 * Maps canvas coordinates to screen pixels as origin + pan + canvas × scale, and toCanvas inverts
 * that mapping. Instances are immutable: pan, zoom, center and fit each return a new transform,
 * and the constructor rejects non-finite values and non-positive scale.
 */
package net.dornerex.veiled.client.screen.cartography.render;

import net.dornerex.veiled.map.cartography.model.MapPoint;

public record MapCanvasTransform(
        double originScreenX,
        double originScreenY,
        double scale,
        double panX,
        double panY
) {
    /**
     * Zoom floor; zoom also caps the scale at 32.
     */
    private static final double MIN_SCALE = 1.0 / 8192.0;

    public MapCanvasTransform {
        if (!Double.isFinite(scale) || scale <= 0.0 || !Double.isFinite(originScreenX)
                || !Double.isFinite(originScreenY) || !Double.isFinite(panX) || !Double.isFinite(panY)) {
            throw new IllegalArgumentException("Invalid canvas transform");
        }
    }

    public MapPoint toScreen(MapPoint point) {
        return new MapPoint(
                originScreenX + panX + point.x() * scale,
                originScreenY + panY + point.y() * scale
        );
    }

    public MapPoint toCanvas(double screenX, double screenY) {
        return new MapPoint(
                (screenX - originScreenX - panX) / scale,
                (screenY - originScreenY - panY) / scale
        );
    }

    public MapCanvasTransform pan(double deltaX, double deltaY) {
        return new MapCanvasTransform(originScreenX, originScreenY, scale,
                panX + deltaX, panY + deltaY);
    }

    /**
     * Keeps the canvas point under the cursor fixed: origin 0, pan 0, scale 2 and cursor 100 give
     * canvas 50; factor 2 gives scale 4 and pan −100, and −100 + 50 × 4 is 100 again.
     */
    public MapCanvasTransform zoom(double screenX, double screenY, double factor) {
        MapPoint canvas = toCanvas(screenX, screenY);
        double nextScale = Math.clamp(scale * factor, MIN_SCALE, 32.0);
        return new MapCanvasTransform(originScreenX, originScreenY, nextScale,
                screenX - originScreenX - canvas.x() * nextScale,
                screenY - originScreenY - canvas.y() * nextScale);
    }

    /**
     * Chooses the pan that puts the canvas point at the given screen point, keeping the scale.
     */
    public MapCanvasTransform center(MapPoint canvas, double screenX, double screenY) {
        return new MapCanvasTransform(originScreenX, originScreenY, scale,
                screenX - originScreenX - canvas.x() * scale,
                screenY - originScreenY - canvas.y() * scale);
    }

    public static MapCanvasTransform fit(
            int width,
            int height,
            double originScreenX,
            double originScreenY,
            double viewportWidth,
            double viewportHeight
    ) {
        // Takes the smaller fit ratio and centers the leftover space; page 200×100 in a 400×400
        // viewport gives scale 2, panX 0, panY 100.
        double scale = Math.max(MIN_SCALE, Math.min(
                Math.max(1.0, viewportWidth) / width,
                Math.max(1.0, viewportHeight) / height
        ));
        double panX = (viewportWidth - width * scale) / 2.0;
        double panY = (viewportHeight - height * scale) / 2.0;
        return new MapCanvasTransform(originScreenX, originScreenY, scale, panX, panY);
    }
}
