/*
 * Groups two position regions, a house and a meeting seat, per slot.
 */
package net.dornerex.veiled.map.model.position;

public record PlayerSlot(
        PositionRegion house,
        PositionRegion meetingSeat
) {
}
