package net.dornerex.veiled.client.screen;

/** Marker category plus the source that made it visible. */
record DiagramMarker(DiagramMarkerType type, DiagramMarkerSource source) {
    /**
     * True only for markers shown because of a hover preview.
     */
    boolean preview() {
        return source == DiagramMarkerSource.HOVER_PREVIEW;
    }
}
