/*
 * Sizes and draws locator bar markers from the presentation held in ClientLocatorBarState, scaling
 * each marker by the camera's distance to the waypoint relative to the map diameter. size reports
 * the pixel size, and render draws a player head or a tinted sprite dot centred on the 9-pixel
 * cell given by x and y.
 */
package net.dornerex.veiled.client.locator;

import net.dornerex.veiled.config.model.LocatorBarMode;
import net.dornerex.veiled.network.payload.gameplay.spatial.LocatorPresentationPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.waypoints.TrackedWaypoint;

/// Applies [LocatorMarkerScale] and [PlayerHeadMarkerRenderer] to vanilla
/// waypoint marker rectangles during GUI extraction.
public final class LocatorMarkerRenderer {
  private LocatorMarkerRenderer() {}

  /// The live bitmap size for `waypoint`.
  public static int size(final TrackedWaypoint waypoint) {
    final LocatorPresentationPayload presentation = ClientLocatorBarState.presentation();
    final var camera = Minecraft.getInstance().getCameraEntity();
    // Falls back to 9, the cell size that the centring offsets assume.
    if (presentation == null || camera == null) return 9;
    return LocatorMarkerScale.size(
        Math.sqrt(waypoint.distanceSquared(camera)), presentation.mapDiameter(), presentation.mode());
  }

  /// Renders a head when possible, otherwise a scaled dot in the given color.
  public static void render(
      final GuiGraphicsExtractor graphics,
      final Identifier sprite,
      final int x,
      final int y,
      final int color,
      final TrackedWaypoint waypoint) {
    final LocatorPresentationPayload presentation = ClientLocatorBarState.presentation();
    final var camera = Minecraft.getInstance().getCameraEntity();
    // Draws nothing when the presentation is missing, there is no camera, or the mode is disabled.
    if (presentation == null || camera == null || !presentation.mode().enabled()) return;
    final double distance = Math.sqrt(waypoint.distanceSquared(camera));
    // In heads mode a head is tried at head size, and if PlayerHeadMarkerRenderer returns false
    // the code falls through to a dot at dot size.
    if (presentation.mode() == LocatorBarMode.HEADS) {
      final int size =
          LocatorMarkerScale.size(
              distance,
              presentation.mapDiameter(),
              LocatorBarMode.HEADS);
      if (PlayerHeadMarkerRenderer.render(
          graphics, waypoint, x + (9 - size) / 2, y + (9 - size) / 2, size, color)) {
        return;
      }
    }
    final int size =
        LocatorMarkerScale.size(
            distance,
            presentation.mapDiameter(),
            LocatorBarMode.DOTS);
    graphics.blitSprite(
        RenderPipelines.GUI_TEXTURED,
        sprite,
        x + (9 - size) / 2,
        y + (9 - size) / 2,
        size,
        size,
        color);
  }
}
