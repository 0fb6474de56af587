/*
 * Pairs a player's house region with their meeting seat region.
 */
package net.dornerex.veiled.map;

public record PlayerSlot(PositionRegion house, PositionRegion meetingSeat) {
}
