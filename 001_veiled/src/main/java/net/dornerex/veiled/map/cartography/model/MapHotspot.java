/*
 * Clickable map polygon with a priority and an action; stores an unmodifiable copy of its
 * vertices.
 */
package net.dornerex.veiled.map.cartography.model;

import java.util.List;

public record MapHotspot(String id, String label, List<MapPoint> polygon, int priority, MapHotspotAction action) {
    public MapHotspot {
        polygon = List.copyOf(polygon);
    }
}
