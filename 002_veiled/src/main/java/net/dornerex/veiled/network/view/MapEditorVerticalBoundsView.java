package net.dornerex.veiled.network.view;

/** Vertical bounds of the map. */
public record MapEditorVerticalBoundsView(int minY, int maxY) {}
