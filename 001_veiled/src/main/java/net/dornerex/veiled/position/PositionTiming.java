/*
 * Holds the number of ticks a player is given to reach an assigned position.
 */
package net.dornerex.veiled.position;

public record PositionTiming(long arrivalTicks) {}
