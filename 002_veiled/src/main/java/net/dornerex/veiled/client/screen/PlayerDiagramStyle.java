/*
 * Holds the diagram's sizing values and a DEFAULT instance. The compact constructor rejects bad
 * values at construction time, so code that reads a style can rely on them.
 */
package net.dornerex.veiled.client.screen;

record PlayerDiagramStyle(
        double executionArcRadians,
        double nodeSize,
        double faceSize,
        double nodeGap,
        double executionSlotGap,
        double minimumRadius,
        double clockwiseSize,
        double centerGap,
        double preferredRadiusMultiplier,
        double hitSize
) {
    /**
     * Parameters in declaration order: a 100° execution arc, then node, face, gaps, minimum
     * radius, clockwise icon, centre gap, radius multiplier and hit size.
     */
    static final PlayerDiagramStyle DEFAULT = new PlayerDiagramStyle(
            Math.toRadians(100.0),
            14.0,
            8.0,
            4.0,
            3.0,
            30.0,
            48.0,
            2.0,
            2.0,
            20.0
    );

    /**
     * Rules: the arc lies strictly between 0 and 2π; the face is positive and no larger than the
     * node; gaps may be zero but not negative; the multiplier is at least 1, so the preferred
     * radius is never below the safe one.
     */
    PlayerDiagramStyle {
        if (executionArcRadians <= 0.0 || executionArcRadians >= Math.TAU) {
            throw new IllegalArgumentException("Execution arc must be between 0 and 2π");
        }
        if (nodeSize <= 0.0) {
            throw new IllegalArgumentException("Node size must be positive");
        }
        if (faceSize <= 0.0 || faceSize > nodeSize) {
            throw new IllegalArgumentException("Face size must be positive and no larger than the node");
        }
        if (nodeGap < 0.0 || executionSlotGap < 0.0 || centerGap < 0.0) {
            throw new IllegalArgumentException("Diagram gaps cannot be negative");
        }
        if (clockwiseSize <= 0.0) {
            throw new IllegalArgumentException("Clockwise icon size must be positive");
        }
        if (minimumRadius <= 0.0) {
            throw new IllegalArgumentException("Minimum radius must be positive");
        }
        if (preferredRadiusMultiplier < 1.0) {
            throw new IllegalArgumentException("Preferred radius multiplier cannot shrink the safe radius");
        }
        if (hitSize <= 0.0) {
            throw new IllegalArgumentException("Hit size must be positive");
        }
    }
}
