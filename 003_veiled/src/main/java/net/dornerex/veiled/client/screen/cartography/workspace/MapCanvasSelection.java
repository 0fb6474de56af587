/*
 * Finds which drawing element or hotspot lies under a canvas point and stores the chosen id in the
 * shared client workspace state instead of in this object. select collects every hit, elements
 * from last-drawn to first, then hotspots by descending priority and id. With cycle set, repeated
 * clicks on the same spot step through the overlapping hits. element and hotspot look up the
 * stored id on a given page.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.cartography.render.MapLabelLayout;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/** Resolves overlapping drawing and hotspot picks with priority and cycling support. */
final class MapCanvasSelection {
    /**
     * Reading and writing go through the workspace state, so every user of that state sees the
     * same selection.
     */
    String id() { return ClientMapEditorState.cartographyWorkspace().object(); }
    void id(String value) { ClientMapEditorState.cartographyWorkspace().object(value); }
    MapElement element(MapPage page) {
        // Null when the page is null or no element has the stored id.
        return page == null ? null : page.drawing().elements().stream().filter(element -> element.id().equals(id())).findFirst().orElse(null);
    }
    MapHotspot hotspot(MapPage page) {
        return page == null ? null : page.hotspots().stream().filter(hotspot -> hotspot.id().equals(id())).findFirst().orElse(null);
    }
    void select(MapPage page, MapPoint point, double tolerance, boolean cycle) {
        select(page, point, tolerance, cycle, 1);
    }
    void select(MapPage page, MapPoint point, double tolerance, boolean cycle, double scale) {
        ArrayList<String> hits = new ArrayList<>();
        List<MapElement> elements = page.drawing().elements();
        // The list is walked backwards, so the last, topmost element is the first candidate.
        for (int i = elements.size() - 1; i >= 0; i--) if (hit(elements.get(i), point, tolerance, scale)) hits.add(elements.get(i).id());
        // Hotspots rank after all elements; among them higher priority comes first, and equal
        // priorities are ordered by id.
        page.hotspots().stream().filter(hotspot -> MapPolygons.contains(hotspot.polygon(), point))
                .sorted(Comparator.comparingInt(MapHotspot::priority).reversed().thenComparing(MapHotspot::id))
                .forEach(hotspot -> hits.add(hotspot.id()));
        int previous = hits.indexOf(id());
        // Example with hits [a, b, c]: current b with cycle gives c, current c wraps to a, and a
        // current id not among the hits gives a. Without cycle a current hit is kept. No hits
        // clears the selection.
        id(hits.isEmpty() ? null : hits.get(previous < 0 ? 0 : cycle ? (previous + 1) % hits.size() : previous));
    }

    /**
     * A label is hit when the zoom is within its style range and the point falls in its text box,
     * grown by tolerance on all sides. The box is the font's width and line height times the label
     * canvas scale for this zoom.
     */
    private static boolean hit(MapElement element, MapPoint p, double tolerance, double scale) {
        Font font = Minecraft.getInstance().font;
        double factor = MapLabelLayout.canvasScale(scale);
        return switch (element) {
            case MapElement.Label label ->
                    scale >= label.style().minimumZoom() && scale <= label.style().maximumZoom()
                            && p.x() >= label.position().x() - tolerance
                            && p.x() <= label.position().x() + font.width(label.text()) * factor + tolerance
                            && p.y() >= label.position().y() - tolerance && p.y() <= label.position().y()
                            + font.lineHeight * factor + tolerance;
        };
    }
}
