/*
 * Walks the page cells that a square brush covers along a segment from start to end, reporting
 * each one with how far along the segment its square's centre lies, from 0 to 1. The segment is
 * first clipped to the page. It is then stepped cell by cell with Bresenham between the floored
 * clipped endpoints, and at each step a diameter by diameter square, clamped to the page, is
 * reported. Overlapping squares report the same cell again.
 */
package net.dornerex.veiled.map.cartography.raster;

import net.dornerex.veiled.map.cartography.model.MapPoint;

final class PixelSegmentTraversal {

    private PixelSegmentTraversal() {}

    @FunctionalInterface
    interface CellVisitor {
        void visit(int pageX, int pageY, double progress);
    }

    static void visit(
            final int width,
            final int height,
            final int diameter,
            final MapPoint start,
            final MapPoint end,
            final CellVisitor visitor) {
        final double dx = end.x() - start.x(), dy = end.y() - start.y();
        // Non-finite coordinates draw nothing.
        if (!Double.isFinite(start.x())
                || !Double.isFinite(start.y())
                || !Double.isFinite(dx)
                || !Double.isFinite(dy)) return;
        // The square runs from x - halfLow to x - halfLow + diameter - 1. Diameter 4 covers x - 2
        // to x + 1, and diameter 3 covers x - 1 to x + 1.
        final int halfLow = diameter / 2;
        double entry = 0, exit = 1;
        // Clip the segment to the page grown by the brush radius.
        final double[] p = new double[] {-dx, dx, -dy, dy};
        // Liang-Barsky form: p holds the direction toward each edge and q the distance to that
        // edge. Left and top are moved out by halfLow, and right and bottom by halfLow less a tiny
        // epsilon. Example, width 100 and halfLow 2: x is kept within -2 to 102 - 1E-6, so the
        // floored x is at most 101.
        final double[] q = new double[] {
                start.x() + halfLow,
                width + halfLow - 1E-6 - start.x(),
                start.y() + halfLow,
                height + halfLow - 1E-6 - start.y()
        };
        for (int edge = 0; edge < 4; edge++) {
            // A segment that runs parallel to an edge and lies outside it draws nothing.
            if (p[edge] == 0) {
                if (q[edge] < 0) return;
                continue;
            }
            final double crossing = q[edge] / p[edge];
            if (p[edge] < 0) entry = java.lang.Math.max(entry, crossing);
            else exit = java.lang.Math.min(exit, crossing);
        }
        // An entry past the exit means the segment misses the grown page.
        if (entry > exit) return;
        int x = (int) java.lang.Math.floor(start.x() + entry * dx);
        int y = (int) java.lang.Math.floor(start.y() + entry * dy);
        final int endX = (int) java.lang.Math.floor(start.x() + exit * dx);
        final int endY = (int) java.lang.Math.floor(start.y() + exit * dy);
        final int sx = x < endX ? 1 : -1, sy = y < endY ? 1 : -1;
        final int dxAbs = java.lang.Math.abs(endX - x), dyAbs = -java.lang.Math.abs(endY - y);
        int err = dxAbs + dyAbs;
        // This is the squared length, so dividing the dot product by it gives the fraction along
        // the segment. Example, start (0,0), end (10,0) and cell x 4: the centre at 4.5 gives
        // 0.45.
        final double length = dx * dx + dy * dy;
        for (; ; ) {
            final double offsetX = x + 0.5 - start.x(), offsetY = y + 0.5 - start.y();
            double progress = length == 0
                    ? 0
                    : java.lang.Math.clamp((offsetX * dx + offsetY * dy) / length, 0, 1);
            for (int py = java.lang.Math.max(0, y - halfLow);
                 py < java.lang.Math.min(height, y - halfLow + diameter);
                 py++) for (int px = java.lang.Math.max(0, x - halfLow);
                            px < java.lang.Math.min(width, x - halfLow + diameter);
                            px++) visitor.visit(px, py, progress);
            if (x == endX && y == endY) return;
            final int doubled = 2 * err;
            if (doubled >= dyAbs) {
                err += dyAbs;
                x += sx;
            }
            if (doubled <= dxAbs) {
                err += dxAbs;
                y += sy;
            }
        }
    }
}
