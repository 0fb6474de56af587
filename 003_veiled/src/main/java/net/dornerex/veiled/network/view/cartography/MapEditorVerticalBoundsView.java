/*
 * Vertical limits of a map as minimum and maximum Y.
 */
package net.dornerex.veiled.network.view.cartography;

public record MapEditorVerticalBoundsView(int minY, int maxY) {
}
