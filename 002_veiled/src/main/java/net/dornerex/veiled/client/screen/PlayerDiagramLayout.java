/*
 * Computes node positions for a circular player diagram inside a rectangle. Seats spread around a
 * circle, leaving an arc at the top free, and execution slots form a row across that arc. The
 * smallest unscaled radius that avoids overlaps is found first. Everything is then scaled down
 * uniformly if it does not fit, and finally the radius may grow toward a preferred size when space
 * allows.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;

final class PlayerDiagramLayout {
    private PlayerDiagramLayout() {
    }

    /**
     * Same calculation using the default style.
     */
    static DiagramLayout calculate(
            int left,
            int top,
            int right,
            int bottom,
            int seatCount,
            int executionSlotCount
    ) {
        return calculate(left, top, right, bottom, seatCount, executionSlotCount, PlayerDiagramStyle.DEFAULT);
    }

    static DiagramLayout calculate(
            int left,
            int top,
            int right,
            int bottom,
            int seatCount,
            int executionSlotCount,
            PlayerDiagramStyle style
    ) {
        // Clamping to at least 1 keeps the scale division finite for empty or inverted rectangles.
        int availableWidth = Math.max(1, right - left);
        int availableHeight = Math.max(1, bottom - top);
        double executionArc = style.executionArcRadians();
        // Seats share the whole circle except the execution arc, which stays free for the row of
        // execution slots.
        double usableArc = Math.TAU - executionArc;
        double nodePitch = style.nodeSize() + style.nodeGap();
        // Smallest radius at which a seat node clears the central clockwise indicator plus the
        // centre gap.
        double centerRequiredRadius = style.clockwiseSize() / 2.0
                + style.centerGap()
                + style.nodeSize() / 2.0;
        double nativeRadius = Math.max(style.minimumRadius(), centerRequiredRadius);
        if (seatCount > 1) {
            // Seats span exactly usableArc, so the gap from the last seat back to the first is the
            // execution arc. Taking the smaller of the two angles makes the chord 2r·sin(θ/2) at
            // least one node pitch both between neighbours and across the gap.
            double separation = Math.min(usableArc / (seatCount - 1), executionArc);
            nativeRadius = Math.max(nativeRadius, nodePitch / (2.0 * Math.sin(separation / 2.0)));
        }
        if (executionSlotCount > 0) {
            double rowWidth = executionSlotCount * style.nodeSize()
                    + (executionSlotCount - 1) * (double) style.executionSlotGap();
            // The slot row must fit inside the chord spanning the execution arc.
            nativeRadius = Math.max(nativeRadius, rowWidth / (2.0 * Math.sin(executionArc / 2.0)));
            // The row sits at the top of the circle while the seats nearest the gap sit
            // r·cos(arc/2) above centre. This keeps that vertical distance, r(1 − cos(arc/2)), at
            // least one node pitch.
            nativeRadius = Math.max(nativeRadius, nodePitch / (1.0 - Math.cos(executionArc / 2.0)));
        }
        double requiredWidth = nativeRadius * 2.0 + style.nodeSize();
        double requiredHeight = nativeRadius * 2.0 + style.nodeSize();
        // Never enlarges. For example, a required size of 300 in a 150 by 200 area gives a scale
        // of 0.5.
        double scale = Math.min(1.0, Math.min(availableWidth / requiredWidth, availableHeight / requiredHeight));

        int nodeSize = Math.max(1, (int) Math.round(style.nodeSize() * scale));
        int faceSize = Math.max(1, (int) Math.round(style.faceSize() * scale));
        int clockwiseSize = Math.max(1, (int) Math.round(style.clockwiseSize() * scale));
        // The hit area never ends up smaller than the drawn node.
        int hitSize = Math.max(nodeSize, (int) Math.round(style.hitSize() * scale));
        double safeRadius = nativeRadius * scale;
        double fitRadius = Math.max(
                0.0,
                Math.min((availableWidth - nodeSize) / 2.0, (availableHeight - nodeSize) / 2.0)
        );
        double preferredRadius = safeRadius * style.preferredRadiusMultiplier();
        // The radius stays at least safeRadius even if that overflows the area, and grows toward
        // preferredRadius only as far as fitRadius allows. For example, safe 80, preferred 96 and
        // fit 90 gives 90.
        double radius = Math.max(safeRadius, Math.min(preferredRadius, fitRadius));
        double centerX = (left + right) / 2.0;
        double centerY = (top + bottom) / 2.0;

        List<DiagramPoint> seats = new ArrayList<>(seatCount);
        // Screen y grows downward, so −π/2 points straight up and increasing angles run clockwise.
        // The first seat sits just past the right edge of the execution gap.
        double start = -Math.PI / 2.0 + executionArc / 2.0;
        if (seatCount == 1) {
            // A lone seat goes directly below the centre.
            seats.add(point(centerX, centerY, radius, Math.PI / 2.0));
        } else if (seatCount > 1) {
            double step = usableArc / (seatCount - 1);
            for (int index = 0; index < seatCount; index++) {
                seats.add(point(centerX, centerY, radius, start + step * index));
            }
        }

        List<DiagramPoint> executions = new ArrayList<>(executionSlotCount);
        double executionPitch = (style.nodeSize() + style.executionSlotGap()) * scale;
        for (int index = 0; index < executionSlotCount; index++) {
            // Centres the row on centerX. For example, 3 slots get offsets −1, 0 and 1.
            double offset = index - (executionSlotCount - 1) / 2.0;
            // Execution slots sit on the top of the circle, inside the arc the seats leave free.
            executions.add(new DiagramPoint(centerX + offset * executionPitch, centerY - radius));
        }
        return new DiagramLayout(
                scale,
                radius,
                nodeSize,
                faceSize,
                clockwiseSize,
                hitSize,
                centerX,
                centerY,
                List.copyOf(seats),
                List.copyOf(executions)
        );
    }

    private static DiagramPoint point(double x, double y, double radius, double angle) {
        return new DiagramPoint(x + Math.cos(angle) * radius, y + Math.sin(angle) * radius);
    }
}
