/*
 * Enumerates the three block families the acoustic code treats as portals.
 */
package net.dornerex.veiled.acoustic;

public enum PortalKind {DOOR, FENCE_GATE, TRAPDOOR}
