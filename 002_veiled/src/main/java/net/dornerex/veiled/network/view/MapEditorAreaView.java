package net.dornerex.veiled.network.view;

/** Circular XZ play area shown in the map editor. */
public record MapEditorAreaView(double centerX, double centerZ, double radius) {}
