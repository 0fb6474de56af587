/*
 * Holds the game tick at which a pending move to an assigned position falls due.
 */
package net.dornerex.veiled.position;

public record PositionTransition(long deadlineTick) {}
