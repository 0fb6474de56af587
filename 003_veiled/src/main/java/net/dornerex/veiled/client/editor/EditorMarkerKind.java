/*
 * Marker kinds that EditorMarkerStyle maps to a particle and a text colour.
 */
package net.dornerex.veiled.client.editor;

public enum EditorMarkerKind { HOUSE, SEAT, EXECUTION, DAY, MEETING, PLAY_AREA, WARNING, INVALID }
