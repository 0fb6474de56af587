/*
 * Lists the screen services the drawing inspector needs on top of widget building and command
 * submission. These cover paint settings, colour slots and palette visibility, grid visibility and
 * opacity, the eyedropper and paint source, and finishing or cancelling a pending polygon.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Map;

import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;

/**
 * Narrow screen services used by the drawing inspector.
 */
interface DrawingInspectorContext extends InspectorWidgets, InspectorCommands {
    long cartographyRevision();
    CartographyPaintSettings paint();
    String toolName();
    boolean gridVisible();
    void toggleGrid();
    void openColorPicker(CartographyPaintSettings.Slot slot);
    void colorSlot(CartographyPaintSettings.Slot slot, int color);
    void assignPalette(String name, int color, CartographyPaintSettings.Slot slot);
    void setEyedropper();
    void setPaintSource(CartographyPaintSource source);
    void addGridOpacity();
    void finishPolygon();
    void cancelPolygon();
    boolean polygonPending();
    Map<String, Integer> palette();
    boolean paletteVisible();
    void setPaletteVisible(boolean visible);
}
