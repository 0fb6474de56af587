/*
 * Holds pixel tiles in a 256 by 256 grid keyed by tile coordinates, allocating a row only when it
 * holds a tile, and exposes them as a read-only list in row-major order. patch returns a new store
 * that shares every untouched row with this one, and difference uses that sharing to skip
 * identical rows.
 */
package net.dornerex.veiled.map.cartography.raster;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// Immutable square-matrix lookup structure for potentially sparse pixel tiles.
final class PixelTileStore extends AbstractList<PixelTile> {
    /**
     * Indexed as rows[y][x]; a null row has no tiles.
     */
    private final PixelTile[][] rows;
    private final int size;

    PixelTileStore(List<PixelTile> tiles) {
        rows = new PixelTile[256][];
        for (PixelTile tile: tiles) {
            // Coordinates outside 0 to 255 make the array accesses below throw
            // ArrayIndexOutOfBoundsException.
            int x = tile.tileX();
            int y = tile.tileY();
            if (rows[y] == null) {
                rows[y] = new PixelTile[rows.length];
            }
            if (rows[y][x] != null) {
                throw new IllegalArgumentException("Duplicate pixel tile");
            }
            rows[y][x] = tile;
        }
        size = tiles.size();
    }

    private PixelTileStore(PixelTile[][] rows, int size) {
        this.rows = rows;
        this.size = size;
    }

    PixelTile tile(int x, int y) {
        return x >= 0 && x <= 255 && y >= 0 && y <= 255 && rows[y] != null ? rows[y][x] : null;
    }

    /**
     * Null values remove a tile; an empty map returns this store itself.
     */
    PixelTileStore patch(Map<Integer, PixelTile> changes) {
        if (changes.isEmpty()) {
            return this;
        }
        PixelTile[][] next = this.rows.clone();
        BitSet copied = new BitSet(rows.length);
        int count = size;
        for (Map.Entry<Integer, PixelTile> change: changes.entrySet()) {
            // Keys pack the tile position as y * 256 + x
            int x = change.getKey() % 256;
            int y = change.getKey() / 256;
            // Each touched row is cloned only once, so later changes to it edit the same copy
            // instead of recloning it and dropping earlier edits.
            if (!copied.get(y)) {
                next[y] = rows[y] == null ? new PixelTile[rows.length] : rows[y].clone();
                copied.set(y);
            }
            if (next[y][x] != null) {
                count--;
            }
            next[y][x] = change.getValue();
            if (next[y][x] != null) {
                count++;
            }
        }
        // Emptied rows go back to null so that equals, which compares rows with Arrays.equals,
        // matches a store built fresh from the same tiles.
        for (int y = copied.nextSetBit(0); y >= 0; y = copied.nextSetBit(y + 1)) {
            if (java.util.Arrays.stream(next[y]).allMatch(Objects::isNull)) {
                next[y] = null;
            }
        }
        return new PixelTileStore(next, count);
    }

    List<PixelTile> difference(PixelTileStore previous) {
        List<PixelTile> changes = new ArrayList<>();
        for (int y = 0; y < rows.length; y++) {
            // Rows shared by reference, as patch leaves them, cannot differ.
            if (rows[y] == previous.rows[y]) {
                continue;
            }
            for (int x = 0; x < rows.length; x++) {
                PixelTile current = tile(x, y);
                PixelTile old = previous.tile(x, y);
                if (!Objects.equals(current, old)) {
                    // A position that lost its tile is reported as the tile PixelTile.encode
                    // builds there from a zeroed 1024-element array.
                    changes.add(current == null ? PixelTile.encode(x, y, new int[1024]) : current);
                }
            }
        }
        return changes;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof PixelTileStore store) {
            if (size != store.size) {
                return false;
            }
            for (int y = 0; y < rows.length; y++) {
                if (!Arrays.equals(rows[y], store.rows[y])) {
                    return false;
                }
            }
            return true;
        }
        return super.equals(other);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public PixelTile get(int index) {
        // Scans in row-major order, the same order as the iterator, counting down only on tiles,
        // so it stops at the index-th tile.
        Objects.checkIndex(index, size);
        for (PixelTile[] row: rows) {
            if (row == null) {
                continue;
            }
            for (PixelTile tile: row) {
                if (tile != null && index-- == 0) {
                    return tile;
                }
            }
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public Iterator<PixelTile> iterator() {
        return Arrays.stream(rows)
            .filter(Objects::nonNull)
            .flatMap(Arrays::stream)
            .filter(Objects::nonNull)
            .iterator();
    }
}
