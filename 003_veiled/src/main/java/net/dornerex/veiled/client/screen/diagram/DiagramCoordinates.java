package net.dornerex.veiled.client.screen.diagram;

import java.util.List;

/**
 * Resolves diagram locations to their layout coordinates, or null when the index is out of range.
 */
final class DiagramCoordinates {
    private DiagramCoordinates() {
    }

    static DiagramPoint point(DiagramLayout layout, DiagramLocation location) {
        return switch (location) {
            case DiagramLocation.Seat seat -> at(layout.seats(), seat.index());
            case DiagramLocation.Execution slot -> at(layout.executionSlots(), slot.index());
        };
    }

    /**
     * A negative or too-large index yields null instead of throwing, so callers must handle null.
     */
    private static DiagramPoint at(List<DiagramPoint> points, int index) {
        return index >= 0 && index < points.size() ? points.get(index) : null;
    }
}
