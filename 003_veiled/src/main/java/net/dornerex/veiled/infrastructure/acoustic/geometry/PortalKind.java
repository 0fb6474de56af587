/*
 * The three block kinds that can act as acoustic portals.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

public enum PortalKind {DOOR, FENCE_GATE, TRAPDOOR}
