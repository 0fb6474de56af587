/*
 * Numbered slot that pairs a house region with a seat region.
 */
package net.dornerex.veiled.network.view.cartography;

public record MapEditorSlotView(
    int index, MapEditorRegionView house, MapEditorRegionView seat) {
}
