/*
 * The kinds of cell an acoustic grid stores, each kept as one byte.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

public enum AcousticCellType {
    AIR,
    WATER,
    SOLID,
    ROOM_BORDER,
    PORTAL
}
