/*
 * Holds the size, gap and radius numbers used to lay out the player diagram, with DEFAULT as the
 * stock set. The compact constructor rejects impossible values, so every instance keeps these
 * bounds: a positive arc below a full turn, a face no larger than its node, non-negative gaps,
 * positive sizes and a multiplier of at least 1.
 */
package net.dornerex.veiled.client.screen.diagram;

/**
 * Geometry settings for the player diagram.
 */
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
     * The execution arc is given as 100 degrees and converted here; the remaining values are plain
     * sizes and must pass the checks in the constructor.
     */
    static final PlayerDiagramStyle DEFAULT = new PlayerDiagramStyle(
            Math.toRadians(100),
            14,
            8,
            4,
            3,
            30,
            48,
            2,
            2,
            20
    );

    PlayerDiagramStyle {
        // Both 0 and a full 2π are excluded, so the execution arc is always a proper partial arc.
        if (executionArcRadians <= 0 || executionArcRadians >= Math.PI * 2) {
            throw new IllegalArgumentException("Execution arc must be between 0 and 2π");
        }
        if (nodeSize <= 0) throw new IllegalArgumentException("Node size must be positive");
        if (faceSize <= 0 || faceSize > nodeSize) {
            throw new IllegalArgumentException("Face size must be positive and no larger than the node");
        }
        if (nodeGap < 0 || executionSlotGap < 0 || centerGap < 0) {
            throw new IllegalArgumentException("Diagram gaps cannot be negative");
        }
        if (clockwiseSize <= 0) {
            throw new IllegalArgumentException("Clockwise icon size must be positive");
        }
        if (minimumRadius <= 0) {
            throw new IllegalArgumentException("Minimum radius must be positive");
        }
        // A value of 1 leaves the radius unchanged, and anything larger only grows it.
        if (preferredRadiusMultiplier < 1) {
            throw new IllegalArgumentException("Preferred radius multiplier cannot shrink the safe radius");
        }
        if (hitSize <= 0) {
            throw new IllegalArgumentException("Hit size must be positive");
        }
    }
}
