/*
 * Holds the computed geometry of the seat diagram: scale, radius, element sizes, center and the
 * points for seats and execution slots.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.List;

record DiagramLayout(double scale, double radius, int nodeSize, int faceSize,
                     int clockwiseSize, int hitSize, double centerX, double centerY,
                     List<DiagramPoint> seats, List<DiagramPoint> executionSlots) {

    /**
     * Rounds the scaled size and never returns less than 1; for example, 3 at scale 0.1 gives 0.3,
     * which rounds to 0 and becomes 1.
     */
    int scaledSize(double nativeSize) {
        return Math.max(1, (int) Math.round(nativeSize * scale));
    }
}
