/*
 * Places seat and execution nodes inside a rectangle: seats spread evenly round a circle leaving a
 * gap at the top, and execution slots in a row across that gap. It finds the smallest radius
 * meeting every spacing constraint at native style sizes, scales down (never up) if that circle
 * does not fit, then widens the radius toward a preferred multiple within the space.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.List;

final class PlayerDiagramLayout {
    private PlayerDiagramLayout() {
    }

    static DiagramLayout calculate(int left, int top, int right, int bottom, int seatCount, int executionCount) {
        return calculate(left, top, right, bottom, seatCount, executionCount, PlayerDiagramStyle.DEFAULT);
    }

    static DiagramLayout calculate(int left, int top, int right, int bottom, int seatCount, int executionCount,
                                   PlayerDiagramStyle style) {
        int availableWidth = Math.max(1, right - left);
        int availableHeight = Math.max(1, bottom - top);
        double executionArc = style.executionArcRadians();
        double usableArc = 2.0D * Math.PI - executionArc;
        double nodePitch = style.nodeSize() + style.nodeGap();
        double innerClearance = style.clockwiseSize() / 2.0D + style.centerGap() + style.nodeSize() / 2.0D;
        double requiredRadius = Math.max(style.minimumRadius(), innerClearance);

        if (seatCount > 1) {
            // Neighbouring seats are a chord 2r·sin(gap/2) apart, which must reach the node pitch;
            // capping the gap at the execution arc raises the radius when there are few seats.
            // E.g. 9 seats and an execution arc of π/2 give gap 3π/16 and a radius of about 1.72
            // pitches.
            double gap = Math.min(usableArc / (seatCount - 1), executionArc);
            requiredRadius = Math.max(requiredRadius,
                    nodePitch / (2.0D * Math.sin(gap / 2.0D)));
        }
        if (executionCount > 0) {
            double requiredChordWidth = executionCount * style.nodeSize()
                    + (executionCount - 1) * style.executionSlotGap();
            requiredRadius = Math.max(requiredRadius,
                    requiredChordWidth / (2.0D * Math.sin(executionArc / 2.0D)));
            // The row sits at the top of the circle and the nearest seats lie r·(1 − cos(arc/2))
            // lower; this keeps that drop at least one node pitch.
            requiredRadius = Math.max(requiredRadius, nodePitch / (1.0D - Math.cos(executionArc / 2.0D)));
        }

        double nativeWidth = requiredRadius * 2.0D + style.nodeSize();
        double nativeHeight = requiredRadius * 2.0D + style.nodeSize();
        // E.g. a 200-pixel native diagram in a 150 by 300 area scales by 0.75.
        double scale = Math.min(1.0D, Math.min(availableWidth / nativeWidth, availableHeight / nativeHeight));
        int nodeSize = Math.max(1, (int) Math.round(style.nodeSize() * scale));
        int faceSize = Math.max(1, (int) Math.round(style.faceSize() * scale));
        int clockwiseSize = Math.max(1, (int) Math.round(style.clockwiseSize() * scale));
        int hitSize = Math.max(nodeSize, (int) Math.round(style.hitSize() * scale));
        double minimumRadius = requiredRadius * scale;
        double maximumRadius = Math.max(0.0D, Math.min((availableWidth - nodeSize) / 2.0D,
                (availableHeight - nodeSize) / 2.0D));
        // E.g. minimum 80 and multiplier 1.25 give 100 when the maximum is 120, but 95 when it is
        // 95; the max below keeps the minimum when the maximum is smaller.
        double seatRadius = Math.min(minimumRadius * style.preferredRadiusMultiplier(), maximumRadius);
        seatRadius = Math.max(minimumRadius, seatRadius);
        double centerX = (left + right) / 2.0D;
        double centerY = (top + bottom) / 2.0D;
        List<DiagramPoint> seats = new ArrayList<>(seatCount);
        double start = -Math.PI / 2.0D + executionArc / 2.0D;
        // A lone seat sits straight below the centre, since angle π/2 points down on screen.
        if (seatCount == 1) {
            seats.add(point(centerX, centerY, seatRadius, Math.PI / 2.0D));
        } else if (seatCount > 1) {
            double step = usableArc / (seatCount - 1);
            for (int index = 0; index < seatCount; index++) {
                seats.add(point(centerX, centerY, seatRadius, start + step * index));
            }
        }

        List<DiagramPoint> executions = new ArrayList<>(executionCount);
        double executionSpacing = (style.nodeSize() + style.executionSlotGap()) * scale;
        for (int index = 0; index < executionCount; index++) {
            // Slots are centred on the vertical axis; e.g. three slots with spacing 20 land at
            // centerX − 20, centerX and centerX + 20.
            double x = centerX + (index - (executionCount - 1) / 2.0D) * executionSpacing;
            executions.add(new DiagramPoint(x, centerY - seatRadius));
        }
        return new DiagramLayout(scale, seatRadius, nodeSize, faceSize, clockwiseSize, hitSize,
                centerX, centerY, List.copyOf(seats), List.copyOf(executions));
    }

    private static DiagramPoint point(double centerX, double centerY, double radius, double angleRadians) {
        return new DiagramPoint(centerX + Math.cos(angleRadians) * radius,
                centerY + Math.sin(angleRadians) * radius);
    }
}
