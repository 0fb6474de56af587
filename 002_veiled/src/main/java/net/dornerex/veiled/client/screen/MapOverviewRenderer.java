/*
 * Draws the map overview panel and finds the marker under the mouse. render fills the panel and
 * clips drawing to it. It then draws the play area circle with its centre box, and a coloured,
 * labelled square for each placed marker, outlining the selected target. The hovered marker's
 * tooltip is set after clipping ends. targetAt serves both render's hover lookup and the overview
 * screen's click handling, so hovering and clicking use the same hit test.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.ClientMapEditorState;
import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.network.view.MapEditorAreaView;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class MapOverviewRenderer {
    private MapOverviewRenderer() {
    }

    static void render(final GuiGraphicsExtractor graphics, final MapEditorView view, final List<MapEditorScreen.Choice> choices,
            final MapOverviewProjection projection, final int mouseX, final int mouseY) {
        final UiRect bounds = projection.bounds();
        final Font font = Minecraft.getInstance().font;
        graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), 0xE0141820);
        graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
        final MapEditorAreaView area = view.playArea();
        if (area != null) {
            // The number of sample points grows with the circle's on-screen size and is clamped to
            // between 64 and 1024. Example: radius 50 at scale 2 gives 50*2*7 = 700 points, while
            // a tiny circle still gets 64.
            final int points = Math.max(64, Math.min(1024, (int) (area.radius() * projection.scale() * 7.0)));
            for (int i = 0; i < points; i++) {
                final double angle = Math.PI * 2.0 * i / points;
                final DiagramPoint point = projection.project(
                        area.centerX() + Math.cos(angle) * area.radius(),
                        area.centerZ() + Math.sin(angle) * area.radius());
                final int px = (int) Math.round(point.centerX());
                final int py = (int) Math.round(point.centerY());
                graphics.fill(px, py, px + 1, py + 1, 0xFFBFC3CA);
            }
            final DiagramPoint center = projection.project(area.centerX(), area.centerZ());
            // A 5 by 5 outline centred on the projected area centre.
            graphics.outline((int) center.centerX() - 2, (int) center.centerY() - 2, 5, 5, 0xFFFFFFFF);
        }
        for (final MapEditorScreen.Choice choice : choices) {
            if (choice.region() == null) {
                continue;
            }
            final DiagramPoint point = projection.project(choice.region().x(), choice.region().z());
            final int x = (int) Math.round(point.centerX());
            final int y = (int) Math.round(point.centerY());
            // A switch expression over the enum must be exhaustive, so adding a marker kind
            // requires adding a colour here.
            final int color = switch (choice.target().kind()) {
                case HOUSE -> 0xFF88CC88;
                case SEAT -> 0xFF88BBFF;
                case EXECUTION -> 0xFFFF8888;
                case DAY_SPAWN -> 0xFFFFFF88;
                case MEETING_AREA -> 0xFFCC88FF;
            };
            // A 7 by 7 square centred on the projected point. The selection outline below is 13 by
            // 13 around the same point.
            graphics.fill(x - 3, y - 3, x + 4, y + 4, color);
            if (choice.target().equals(ClientMapEditorState.selectedTarget())) {
                graphics.outline(x - 6, y - 6, 13, 13, 0xFFFFFFFF);
            }
            // The label key is built from the lowercased kind name, and the index is shown
            // counting from one.
            final String abbreviationKey = "screen.veiled.map_editor.marker_short." + choice.target().kind().name().toLowerCase(Locale.ROOT);
            graphics.text(font, Component.translatable(abbreviationKey, choice.target().index() + 1),
                    x + 6, y - 4, color, true);
        }
        graphics.disableScissor();
        final EditorTarget hovered = targetAt(choices, projection, mouseX, mouseY);
        if (hovered != null) {
            choices.stream().filter(choice -> choice.target().equals(hovered)).findFirst()
                    .ifPresent(choice -> graphics.setTooltipForNextFrame(font, choice.label(), mouseX, mouseY));
        }
    }

    static EditorTarget targetAt(final List<MapEditorScreen.Choice> choices, final MapOverviewProjection projection,
            final double mouseX, final double mouseY) {
        // A pointer outside the panel never hits a marker.
        if (!projection.bounds().contains(mouseX, mouseY)) {
            return null;
        }
        EditorTarget best = null;
        // Distances are squared pixels, so the starting value of 100 limits hits to within 10
        // pixels. The nearest marker wins, and because the comparison is strict, a tie keeps the
        // earlier choice.
        double bestDistance = 100.0;
        for (final MapEditorScreen.Choice choice : choices) {
            if (choice.region() == null) {
                continue;
            }
            final DiagramPoint point = projection.project(choice.region().x(), choice.region().z());
            final double distance = Math.pow(point.centerX() - mouseX, 2) + Math.pow(point.centerY() - mouseY, 2);
            if (distance < bestDistance) {
                best = choice.target();
                bestDistance = distance;
            }
        }
        return best;
    }
}
