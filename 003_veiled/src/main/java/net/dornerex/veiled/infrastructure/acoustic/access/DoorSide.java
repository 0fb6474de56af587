/*
 * Where a box lies relative to a door's closed panel: wholly on either side, or straddling it.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

public enum DoorSide {
    INTERIOR,
    EXTERIOR,
    OVERLAPPING
}
