/*
 * Draws the editor's overview panel and finds the marker under the mouse. render fills the panel,
 * clips drawing to it and draws the play area outline and its centre mark. It then draws a colored
 * square and a numbered short label for each choice that has a region, outlining the selected
 * target. Clipping ends before the tooltip, so tooltips are not cut off at the panel edge.
 * targetAt uses the same projection as the drawing, so hit testing matches what is shown.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.model.geometry.Bounds2D;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.network.view.cartography.MapEditorAreaView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class MapOverviewRenderer {
    private MapOverviewRenderer() {
    }

    static void render(
            GuiGraphicsExtractor graphics,
            MapEditorView view,
            List<MapEditorScreen.Choice> choices,
            MapOverviewProjection projection,
            int mouseX,
            int mouseY) {
        UiRect bounds = projection.bounds();
        Font font = Minecraft.getInstance().font;
        graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), 0xE0141820);
        graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
        MapEditorAreaView area = view.playArea();
        if (area != null) {
            if (area.shape() instanceof CircularPlayArea) {
                // Circles are drawn as sampled dots; sample count grows with on-screen size.
                int samples = Math.max(64, Math.min(1024, (int) (area.radius() * projection.scale() * 7.0)));
                // Example: radius 50 at scale 2 gives 700 dots. Small circles still get 64 dots,
                // and large ones stop at 1024.
                for (int index = 0; index < samples; index++) {
                    double angle = index * Math.PI * 2.0 / samples;
                    var point = projection.project(
                            area.centerX() + Math.cos(angle) * area.radius(),
                            area.centerZ() + Math.sin(angle) * area.radius());
                    int pixelX = (int) Math.round(point.centerX());
                    int pixelY = (int) Math.round(point.centerY());
                    graphics.fill(pixelX, pixelY, pixelX + 1, pixelY + 1, 0xFFBFC3CA);
                }
            } else {
                // Shapes that are neither circles nor polygons are outlined by the four corners of
                // their bounding box.
                Bounds2D world = area.shape().bounds();
                List<MapPoint> vertices = area.shape() instanceof PolygonArea polygon
                        ? polygon.vertices()
                        : List.of(new MapPoint(world.minX(), world.minZ()), new MapPoint(world.maxX(), world.minZ()),
                                new MapPoint(world.maxX(), world.maxZ()), new MapPoint(world.minX(), world.maxZ()));
                // The modulo joins the last vertex back to the first, closing the outline.
                for (int index = 0; index < vertices.size(); index++) {
                    // MapPoint's y holds the world z coordinate here.
                    var a = projection.project(vertices.get(index).x(), vertices.get(index).y());
                    var b = projection.project(vertices.get((index + 1) % vertices.size()).x(),
                            vertices.get((index + 1) % vertices.size()).y());
                    MapCanvasRenderer.line(graphics, new MapPoint(a.centerX(), a.centerY()),
                            new MapPoint(b.centerX(), b.centerY()), 0xFFBFC3CA);
                }
            }
            // A 5-pixel square outline marks the area's centre.
            var center = projection.project(area.centerX(), area.centerZ());
            graphics.outline((int) center.centerX() - 2, (int) center.centerY() - 2, 5, 5, 0xFFFFFFFF);
        }
        for (MapEditorScreen.Choice choice : choices) {
            if (choice.region() == null) {
                continue;
            }
            var point = projection.project(choice.region().x(), choice.region().z());
            int x = (int) Math.round(point.centerX());
            int y = (int) Math.round(point.centerY());
            int color = switch (choice.target().kind()) {
                case HOUSE -> 0xFF88CC88;
                case SEAT -> 0xFF88BBFF;
                case EXECUTION -> 0xFFFF8888;
                case DAY_SPAWN -> 0xFFFFFF88;
                case MEETING_AREA -> 0xFFCC88FF;
            };
            // A 7 by 7 pixel square is centred on the projected region position.
            graphics.fill(x - 3, y - 3, x + 4, y + 4, color);
            // The selected target gets a 13-pixel white frame around its square.
            if (choice.target().equals(ClientMapEditorState.selectedTarget())) {
                graphics.outline(x - 6, y - 6, 13, 13, 0xFFFFFFFF);
            }
            String key = "screen.veiled.map_editor.marker_short."
                    + choice.target().kind().name().toLowerCase(Locale.ROOT);
            // Indexes are shown starting at 1.
            graphics.text(font, Component.translatable(key, choice.target().index() + 1), x + 6, y - 4, color, true);
        }
        graphics.disableScissor();
        // Hover detection runs after clipping is disabled, and the tooltip shows the choice's full
        // label.
        EditorTarget hovered = targetAt(choices, projection, mouseX, mouseY);
        if (hovered != null) {
            choices.stream().filter(choice -> choice.target().equals(hovered)).findFirst()
                    .ifPresent(choice -> graphics.setTooltipForNextFrame(font, choice.label(), mouseX, mouseY));
        }
    }

    /**
     * Returns the choice nearest to the pointer within 10 pixels, or null. The best value starts
     * at 100, a squared distance, and the strict comparison keeps the earlier choice on ties.
     * Pointers outside the panel never hit anything.
     */
    static EditorTarget targetAt(List<MapEditorScreen.Choice> choices, MapOverviewProjection projection, double x, double y) {
        if (!projection.bounds().contains(x, y)) {
            return null;
        }
        EditorTarget target = null;
        double best = 100.0;
        for (MapEditorScreen.Choice choice : choices) {
            if (choice.region() == null) {
                continue;
            }
            var point = projection.project(choice.region().x(), choice.region().z());
            // Squared distance is compared directly, so no square root is needed.
            double distance = Math.pow(point.centerX() - x, 2) + Math.pow(point.centerY() - y, 2);
            if (distance < best) {
                best = distance;
                target = choice.target();
            }
        }
        return target;
    }
}
