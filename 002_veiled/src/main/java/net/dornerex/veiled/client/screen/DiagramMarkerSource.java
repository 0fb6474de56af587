/*
 * Reasons a marker is visible, each with a fixed priority number from 0 to 4 in declaration order.
 */
package net.dornerex.veiled.client.screen;

/** Why a marker is currently visible. */
enum DiagramMarkerSource {
    PUBLIC_NOMINATION(0),
    ACTIVE_SELECTION(1),
    HOVER_PREVIEW(2),
    PUBLIC_ACTION(3),
    HISTORIC_ACTION(4);
    private final int priority;
    DiagramMarkerSource(int priority) { this.priority = priority; }
    int priority() { return priority; }
}
