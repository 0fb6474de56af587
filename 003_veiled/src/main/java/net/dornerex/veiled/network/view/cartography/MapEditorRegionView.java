/*
 * Positioned region with facing and vertical tolerance; shorter constructors set yaw and pitch to
 * 0 and tolerance to 2.0.
 */
package net.dornerex.veiled.network.view.cartography;

public record MapEditorRegionView(
    double x, double y, double z, double radius, float yaw, float pitch, double verticalTolerance) {
  public MapEditorRegionView(double x, double y, double z, double radius) {
    this(x, y, z, radius, 0F, 0F, 2.0);
  }

  public MapEditorRegionView(double x, double y, double z, double radius, float yaw, float pitch) {
    this(x, y, z, radius, yaw, pitch, 2.0);
  }
}
