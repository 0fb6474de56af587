/*
 * Play area wrapper whose centre and radius accessors all delegate to the wrapped shape.
 */
package net.dornerex.veiled.network.view.cartography;

import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;

public record MapEditorAreaView(PlayArea shape) {
  /**
   * Builds a circle from its centre and radius.
   */
  public MapEditorAreaView(double centerX, double centerZ, double radius) {
    this(new CircularPlayArea(centerX, centerZ, radius));
  }

  public double centerX() {
    return shape.centerX();
  }

  public double centerZ() {
    return shape.centerZ();
  }

  public double radius() {
    return shape.radius();
  }
}
