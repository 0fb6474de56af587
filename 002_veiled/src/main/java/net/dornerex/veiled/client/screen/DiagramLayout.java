/*
 * Holds the computed geometry of the player diagram: scale, radius, scaled pixel sizes, the center
 * point, and the seat and execution-slot positions.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

record DiagramLayout(double scale, double radius,
                     int nodeSize,
                     int faceSize,
                     int clockwiseSize,
                     int hitSize,
                     double centerX,
                     double centerY,
                     List<DiagramPoint> seats,
                     List<DiagramPoint> executionSlots) {
    /**
     * Multiplies by scale and rounds, but never returns less than 1; for example 0.4 at scale 0.5
     * rounds to 0 and becomes 1.
     */
    int scaledSize(double nativeSize) {
        return Math.max(1, (int) Math.round(nativeSize * this.scale));
    }
}
