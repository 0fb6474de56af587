/*
 * Groups the per-frame drawing choices for a map canvas into one immutable value. The shorter
 * constructors fill in defaults: no player marker, a grid opacity of 48, and no label
 * decluttering, except the hotspot-only form, which turns decluttering on and shows no grid and no
 * gesture.
 */
package net.dornerex.veiled.client.screen.cartography.render;

import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapPlayerMarker;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.minecraft.world.entity.player.Player;

/**
 * Holds the selection, preview, polygon being drawn, player, gesture spans and grid settings used
 * for one render.
 */
public record MapRenderOptions(boolean showHotspots, boolean showGrid, String selectedId,
        MapElement preview, List<MapPoint> polygon, Player player, List<PixelSpan> gesture,
        int gridOpacity, boolean declutterLabels, MapPlayerMarker marker) {
    public MapRenderOptions {
        // Both lists are copied into unmodifiable lists, so callers may keep changing their own
        // lists; null lists or null elements make List.copyOf throw.
        polygon = List.copyOf(polygon);
        gesture = List.copyOf(gesture);
    }

    /**
     * Leaves the player marker null.
     */
    public MapRenderOptions(boolean showHotspots, boolean showGrid, String selectedId,
            MapElement preview, List<MapPoint> polygon, Player player, List<PixelSpan> gesture,
            int gridOpacity, boolean declutterLabels) {
        this(showHotspots, showGrid, selectedId, preview, polygon, player, gesture,
                gridOpacity, declutterLabels, null);
    }

    public MapRenderOptions(boolean showHotspots, boolean showGrid, String selectedId,
            MapElement preview, List<MapPoint> polygon, Player player, List<PixelSpan> gesture) {
        // Uses grid opacity 48 and turns label decluttering off.
        this(showHotspots, showGrid, selectedId, preview, polygon, player, gesture, 48, false);
    }

    public MapRenderOptions(boolean showHotspots, boolean showGrid, String selectedId,
            MapElement preview, List<MapPoint> polygon, Player player, List<PixelSpan> gesture,
            int gridOpacity) {
        this(showHotspots, showGrid, selectedId, preview, polygon, player, gesture,
                gridOpacity, false);
    }

    public MapRenderOptions(boolean showHotspots, String selectedId, MapElement preview,
            List<MapPoint> polygon, Player player) {
        // Hides the grid, draws no gesture spans and turns label decluttering on.
        this(showHotspots, false, selectedId, preview, polygon, player, List.of(), 48, true);
    }
}
