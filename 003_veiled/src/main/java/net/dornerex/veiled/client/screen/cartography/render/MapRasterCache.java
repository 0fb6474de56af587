/*
 * Converts the visible part of a pixel layer into horizontal coloured runs in map-pixel
 * coordinates. The layer is split into 32-pixel tiles on a grid clamped to 256 by 256. Each tile's
 * runs are computed once and reused until the layer returns a tile that no longer equals the
 * cached one. Entries for tiles that leave the view or disappear are never removed.
 */
package net.dornerex.veiled.client.screen.cartography.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.map.cartography.raster.PixelTile;

/** Per-tile run-length cache, rebuilt when the layer's {@link PixelTile} no longer equals the cached one. */
final class MapRasterCache {
    /**
     * Keyed by tileY * 256 + tileX, which is unique within the clamped 256 by 256 grid.
     */
    private final Map<Integer, CachedTile> cached = new HashMap<>();

    private record CachedTile(PixelTile tile, List<PixelSpan> runs) {}

    List<PixelSpan> visible(PixelLayer pixels, MapPoint a, MapPoint b) {
        List<PixelSpan> rectangles = new ArrayList<>();
        // Converts the map rectangle a to b into an inclusive tile range; for example, x from 40
        // to 100 gives tiles floor(1.25) = 1 through ceil(3.125) - 1 = 3.
        int minimumX = Math.max(0, (int) Math.floor(a.x() / 32.0));
        int maximumX = Math.min(255, (int) Math.ceil(b.x() / 32.0) - 1);
        int minimumY = Math.max(0, (int) Math.floor(a.y() / 32.0));
        int maximumY = Math.min(255, (int) Math.ceil(b.y() / 32.0) - 1);
        for (int tileY = minimumY; tileY <= maximumY; tileY++) {
            for (int tileX = minimumX; tileX <= maximumX; tileX++) {
                int key = tileY * 256 + tileX;
                PixelTile tile = pixels.tile(tileX, tileY);
                // Absent tiles contribute nothing and leave any earlier cache entry for that key
                // in place.
                if (tile == null) continue;
                CachedTile entry = cached.get(key);
                if (entry == null || !entry.tile().equals(tile)) {
                    entry = new CachedTile(tile, runs(tile));
                    cached.put(key, entry);
                }
                rectangles.addAll(entry.runs());
            }
        }
        return rectangles;
    }

    private static List<PixelSpan> runs(PixelTile tile) {
        List<PixelSpan> rectangles = new ArrayList<>();
        int[] pixels = tile.decode();
        for (int y = 0; y < 32; y++) {
            int x = 0;
            while (x < 32) {
                int start = x;
                // Extends the run while the following pixels share its colour; colour 0 is treated
                // as empty and produces no span.
                int color = pixels[y * 32 + x++];
                while (x < 32 && pixels[y * 32 + x] == color) x++;
                if (color != 0) rectangles.add(
                        new PixelSpan(tile.tileX() * 32 + start, tile.tileY() * 32 + y, x - start, color));
            }
        }
        return List.copyOf(rectangles);
    }
}
