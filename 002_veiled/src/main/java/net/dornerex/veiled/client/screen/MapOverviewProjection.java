/*
 * Maps world X/Z coordinates onto a screen rectangle for the map overview, using one uniform scale
 * chosen so the play area circle and every marker region fit inside.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.dornerex.veiled.network.view.MapEditorAreaView;
import net.dornerex.veiled.network.view.MapEditorRegionView;

record MapOverviewProjection(double centerX, double centerZ, double scale, UiRect bounds) {
    static MapOverviewProjection fit(final MapEditorAreaView area, final List<MapEditorScreen.Choice> choices, final UiRect bounds) {
        // Bounds start as the play area's enclosing square (center plus or minus radius). With no
        // area they start as empty infinities, then grow to cover each region's square. Choices
        // without a region are skipped.
        double minX = area == null ? Double.POSITIVE_INFINITY : area.centerX() - area.radius();
        double maxX = area == null ? Double.NEGATIVE_INFINITY : area.centerX() + area.radius();
        double minZ = area == null ? Double.POSITIVE_INFINITY : area.centerZ() - area.radius();
        double maxZ = area == null ? Double.NEGATIVE_INFINITY : area.centerZ() + area.radius();
        for (final MapEditorScreen.Choice choice : choices) {
            final MapEditorRegionView region = choice.region();
            if (region == null) {
                continue;
            }
            minX = Math.min(minX, region.x() - region.radius());
            maxX = Math.max(maxX, region.x() + region.radius());
            minZ = Math.min(minZ, region.z() - region.radius());
            maxZ = Math.max(maxZ, region.z() + region.radius());
        }
        // With neither an area nor any region, minX stays infinite, so an unscaled projection
        // centred on the origin is used instead.
        if (!Double.isFinite(minX)) {
            return new MapOverviewProjection(0.0, 0.0, 1.0, bounds);
        }
        // Leaves a 20 pixel margin on each side, and spans under one block count as one to avoid
        // dividing by zero. The smaller of the two axis scales wins so the whole extent fits.
        // Example: a 340 pixel wide panel and a 150 block span give 300/150 = 2 pixels per block.
        final double horizontalScale = Math.max(1, bounds.width() - 40) / Math.max(1.0, maxX - minX);
        final double verticalScale = Math.max(1, bounds.height() - 40) / Math.max(1.0, maxZ - minZ);
        return new MapOverviewProjection((minX + maxX) / 2.0, (minZ + maxZ) / 2.0, Math.min(horizontalScale, verticalScale), bounds);
    }

    /**
     * Offsets from the fitted centre are scaled and added to the rectangle's midpoint.
     */
    DiagramPoint project(final double x, final double z) {
        return new DiagramPoint((bounds.left() + bounds.right()) / 2.0 + (x - centerX) * scale,
                (bounds.top() + bounds.bottom()) / 2.0 + (z - centerZ) * scale);
    }
}
