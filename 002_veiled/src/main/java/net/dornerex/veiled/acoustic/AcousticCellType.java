/*
 * Categories that AcousticClassifier assigns to block states for acoustic cells.
 */
package net.dornerex.veiled.acoustic;

public enum AcousticCellType {
    AIR,
    WATER,
    SOLID,
    ROOM_BORDER,
    PORTAL
}
