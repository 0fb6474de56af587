/*
 * Maps world x/z coordinates onto a screen rectangle for the editor overview. fit starts from the
 * play area's bounding box and widens it by the circle of every choice region. It then picks one
 * uniform scale so that box fits inside the rectangle with a 20-pixel margin on each side. project
 * places the box centre at the rectangle centre, so world z becomes screen y.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.List;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.network.view.cartography.MapEditorAreaView;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;

record MapOverviewProjection(double centerX, double centerZ, double scale, UiRect bounds) {
    static MapOverviewProjection fit(MapEditorAreaView area, List<MapEditorScreen.Choice> choices, UiRect bounds) {
        double minX = area == null ? Double.POSITIVE_INFINITY : area.shape().bounds().minX();
        double maxX = area == null ? Double.NEGATIVE_INFINITY : area.shape().bounds().maxX();
        double minZ = area == null ? Double.POSITIVE_INFINITY : area.shape().bounds().minZ();
        double maxZ = area == null ? Double.NEGATIVE_INFINITY : area.shape().bounds().maxZ();
        for (MapEditorScreen.Choice choice : choices) {
            MapEditorRegionView region = choice.region();
            if (region == null) {
                continue;
            }
            minX = Math.min(minX, region.x() - region.radius());
            maxX = Math.max(maxX, region.x() + region.radius());
            minZ = Math.min(minZ, region.z() - region.radius());
            maxZ = Math.max(maxZ, region.z() + region.radius());
        }
        // With no area and no regions the bounds stay infinite, so the projection falls back to
        // the world origin at scale 1.
        if (!Double.isFinite(minX)) {
            return new MapOverviewProjection(0, 0, 1, bounds);
        }
        // Example: a 240 by 140 rectangle and a 100 by 20 extent give min(200/100, 100/20) = 2.
        // The 1.0 floors stop a single point from dividing by zero.
        double scale = Math.min(
                Math.max(1, bounds.width() - 40) / Math.max(1.0, maxX - minX),
                Math.max(1, bounds.height() - 40) / Math.max(1.0, maxZ - minZ));
        return new MapOverviewProjection((minX + maxX) / 2.0, (minZ + maxZ) / 2.0, scale, bounds);
    }

    Point project(double x, double z) {
        return new Point(
                (bounds.left() + bounds.right()) / 2.0 + (x - centerX) * scale,
                (bounds.top() + bounds.bottom()) / 2.0 + (z - centerZ) * scale);
    }

    record Point(double centerX, double centerY) {
    }
}
