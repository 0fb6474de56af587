/*
 * Origin of a diagram marker, each carrying a fixed priority that runs from zero upward in
 * declaration order.
 */
package net.dornerex.veiled.client.screen.diagram;

enum DiagramMarkerSource {
    PUBLIC_NOMINATION(0),
    ACTIVE_SELECTION(1),
    HOVER_PREVIEW(2),
    PUBLIC_ACTION(3),
    HISTORIC_ACTION(4);

    private final int priority;

    DiagramMarkerSource(int priority) {
        this.priority = priority;
    }

    int priority() {
        return this.priority;
    }
}
