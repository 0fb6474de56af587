/*
 * Holds a raster layer as a sparse set of 32 by 32 run-length tiles and derives new layers from
 * it: sampling single cells, painting spans, patching in changed tiles, resizing by scale factors
 * and cutting out a page window. Tiles are addressed by the key tileY * 256 + tileX, which
 * PixelTile's 0..255 coordinate range keeps unique. Each editing operation decodes every touched
 * tile at most once into an int array, edits the array and re-encodes it. A cell holding 0 is
 * transparent, and a tile whose cells are all 0 is handed to the store as null instead of as a
 * tile.
 */
package net.dornerex.veiled.map.cartography.raster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapPageWindow;

public record PixelLayer(List<PixelTile> tiles) {

    public PixelLayer {
        // Wrapping every list in PixelTileStore here is what lets the other methods cast tiles to
        // PixelTileStore without a check.
        tiles = tiles instanceof PixelTileStore ? tiles : new PixelTileStore(tiles);
    }

    public static PixelLayer empty() { return new PixelLayer(List.of()); }

    public int sample(final int x, final int y) {
        // Negative coordinates, and cells in tiles that are not stored, read as 0. Each call
        // decodes the whole tile to read one cell.
        if (x < 0 || y < 0) return 0;
        final var tile = this.tile(x / PixelTile.SIZE, y / PixelTile.SIZE);
        return tile == null ? 0 : tile.decode()[y % PixelTile.SIZE * PixelTile.SIZE + x % PixelTile.SIZE];
    }

    public PixelTile tile(final int tileX, final int tileY) {
        return ((PixelTileStore) this.tiles).tile(tileX, tileY);
    }

    /**
     * Other methods reverse this key with key % 256 for tileX and key / 256 for tileY.
     */
    private static int key(final int tileX, final int tileY) { return tileY * 256 + tileX; }

    public PixelLayer difference(final PixelLayer previous) {
        return new PixelLayer(((PixelTileStore) this.tiles).difference((PixelTileStore) previous.tiles));
    }

    public PixelLayer patch(final PixelLayer delta) {
        final var changed = new HashMap<Integer, PixelTile>();
        for (final var tile : delta.tiles) {
            final int key = key(tile.tileX(), tile.tileY());
            final var cells = tile.decode();
            // A delta tile that is fully transparent is passed to the store as null instead of as
            // the tile.
            if (Arrays.stream(cells).allMatch(color -> color == 0)) changed.put(key, null);
            else changed.put(key, tile);
        }
        return new PixelLayer(((PixelTileStore) this.tiles).patch(changed));
    }

    public PixelLayer paint(final List<PixelSpan> spans, final int width, final int height) {
        final var result = new HashMap<Integer, PixelTile>();
        final var cellsByKey = new HashMap<Integer, int[]>();
        for (final var span : spans) {
            // Only the right and bottom edges need checking here, because PixelSpan already
            // rejects a negative x or y.
            if (span.x() + span.length() > width || span.y() >= height) {
                throw new IllegalArgumentException("Paint outside page");
            }
            var x = span.x();
            // Splits the span at tile borders. Example, x 30 and length 5: the first pass fills
            // cells 30 and 31 in tile 0, because end is min(35, 32). The second pass fills cells
            // 32 to 34 in tile 1.
            while (x < span.x() + span.length()) {
                final int tileX = x / PixelTile.SIZE;
                final int tileY = span.y() / PixelTile.SIZE;
                final int key = key(tileX, tileY);
                // Each touched tile starts from its current cells, or from all zeros, and is
                // decoded only once. Later spans in the list therefore overwrite earlier ones on
                // the same cells, and a span of color 0 erases.
                final int[] cells = cellsByKey.computeIfAbsent(
                        key,
                        ignored ->
                                this.tile(tileX, tileY) == null ? new int[PixelTile.CELLS] : this.tile(tileX, tileY).decode());
                final int end = Math.min(span.x() + span.length(), (tileX + 1) * PixelTile.SIZE);
                final int start = span.y() % PixelTile.SIZE * PixelTile.SIZE + x % PixelTile.SIZE;
                Arrays.fill(cells, start, start + end - x, span.color());
                x = end;
            }
        }
        cellsByKey.forEach((key, cells) -> {
            if (Arrays.stream(cells).allMatch(color -> color == 0)) result.put(key, null);
            else result.put(key, PixelTile.encode(key % 256, key / 256, cells));
        });
        return new PixelLayer(((PixelTileStore) this.tiles).patch(result));
    }

    /**
     * Returns true when every non-transparent cell lies left of width and above height.
     * Transparent cells outside that area are ignored.
     */
    public boolean inside(final int width, final int height) {
        for (final var tile : this.tiles) {
            final int[] cells = tile.decode();
            for (int local = 0; local < cells.length; local++) {
                if (cells[local] == 0) continue;
                if (tile.tileX() * PixelTile.SIZE + local % PixelTile.SIZE >= width
                        || tile.tileY() * PixelTile.SIZE + local / PixelTile.SIZE >= height) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scales each horizontal run of non-transparent cells to a rectangle whose edges are the
     * scaled source edges rounded up and clipped at width and height. The rectangles are then
     * painted row by row onto an empty layer. Example, xFactor 2: a run from x 3 up to 5 maps to
     * ceil(6) up to ceil(10), which is cells 6 to 9.
     */
    public PixelLayer resize(final int width, final int height, final double xFactor, final double yFactor) {
        final var spans = new ArrayList<PixelSpan>();
        for (final var tile : this.tiles) {
            final int[] cells = tile.decode();
            for (int y = 0; y < PixelTile.SIZE; y++) {
                for (int x = 0; x < PixelTile.SIZE; ) {
                    final int color = cells[y * PixelTile.SIZE + x];
                    int run = x + 1;
                    while (run < PixelTile.SIZE && cells[y * PixelTile.SIZE + run] == color) run++;
                    if (color != 0) {
                        final int left =
                                (int)
                                        java.lang.Math.ceil((tile.tileX() * PixelTile.SIZE + x) * xFactor);
                        final int right = Math.min(
                                width,
                                (int)
                                        java.lang.Math.ceil(
                                                (tile.tileX() * PixelTile.SIZE + run) * xFactor));
                        final int top =
                                (int)
                                        java.lang.Math.ceil((tile.tileY() * PixelTile.SIZE + y) * yFactor);
                        final int bottom = Math.min(
                                height,
                                (int)
                                        java.lang.Math.ceil(
                                                (tile.tileY() * PixelTile.SIZE + y + 1) * yFactor));
                        // No span is made when a run scales to zero width, which can happen with a
                        // factor below 1, or when it starts at or past width.
                        if (left < right)
                            for (int row = top; row < bottom; row++) {
                                // The limit is 262144 spans, the same as the stroke budgets, and
                                // it is checked before each add.
                                if (spans.size() >= 262144) {
                                    throw new IllegalArgumentException("Resized drawing exceeds the pixel span budget");
                                }
                                spans.add(new PixelSpan(left, row, right - left, color));
                            }
                    }
                    x = run;
                }
            }
        }
        return PixelLayer.empty().paint(spans, width, height);
    }

    /**
     * Copies the non-transparent cells that fall inside the window into a new layer whose origin
     * is the window's top-left corner, regrouping them into tiles on that shifted grid. Only
     * non-zero cells create target tiles, so no all-transparent tile is produced.
     */
    public PixelLayer window(final MapPageWindow window) {
        final var cellsByKey = new HashMap<Integer, int[]>();
        for (final var tile : this.tiles) {
            final int[] cells = tile.decode();
            for (int localY = 0; localY < PixelTile.SIZE; localY++) {
                final int y = tile.tileY() * PixelTile.SIZE + localY - window.top();
                // Rows outside the window are skipped before any column work is done.
                if (y < 0 || y >= window.height()) continue;
                for (int localX = 0; localX < PixelTile.SIZE; localX++) {
                    final int color = cells[localY * PixelTile.SIZE + localX];
                    final int x = tile.tileX() * PixelTile.SIZE + localX - window.left();
                    if (color == 0 || x < 0 || x >= window.width()) continue;
                    final int tileX = x / PixelTile.SIZE;
                    final int tileY = y / PixelTile.SIZE;
                    final int[] target = cellsByKey.computeIfAbsent(
                            key(tileX, tileY),
                            ignored -> new int[PixelTile.CELLS]);
                    target[y % PixelTile.SIZE * PixelTile.SIZE + x % PixelTile.SIZE] = color;
                }
            }
        }
        final var result = new ArrayList<PixelTile>();
        cellsByKey.forEach((key, cells) -> result.add(PixelTile.encode(key % 256, key / 256, cells)));
        return new PixelLayer(result);
    }
}
