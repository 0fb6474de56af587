/*
 * Categories of map editor markers, each given a particle and a text colour by EditorMarkerStyle.
 */
package net.dornerex.veiled.client;

public enum EditorMarkerKind {
    HOUSE,
    SEAT,
    EXECUTION,
    DAY,
    MEETING,
    PLAY_AREA,
    WARNING,
    INVALID
}
