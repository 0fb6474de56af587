/*
 * Collects the cells a brush covers as it is dragged along segments of a page, giving each cell
 * its own opaque color, and merges them into horizontal spans. segment passes each segment to
 * PixelSegmentTraversal, which reports every covered cell together with its position along the
 * segment. The first color stored for a cell is kept, so later segments never recolor it. spans
 * can be called at any point and reads the cells gathered so far.
 */
package net.dornerex.veiled.map.cartography.raster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.map.cartography.model.MapPoint;

public final class ColoredPixelStroke {

    private final int width;
    private final int height;
    private final int diameter;
    /**
     * Maps the row-major cell index (y * width + x) to its ARGB color, and a cell has an entry
     * only once it has been painted.
     */
    private final Map<Integer, Integer> cells = new HashMap<>();

    public ColoredPixelStroke(final int width, final int height, final int diameter) {
        if (width < 1
                || height < 1
                || width > 8192
                || height > 8192
                || diameter < 1
                || diameter > 16) {
            throw new IllegalArgumentException("Invalid brush dimensions");
        }
        this.width = width;
        this.height = height;
        this.diameter = diameter;
    }

    public int size() { return this.cells.size(); }

    public void segment(final MapPoint from, final MapPoint to, final CellColorResolver colors) {
        PixelSegmentTraversal.visit(this.width, this.height, this.diameter, from, to, (px, py, along) -> {
            final int key = py * this.width + px;
            // First write wins, so where brush squares overlap, within one segment or across
            // several, the earlier color stays.
            if (this.cells.containsKey(key)) return;
            // The budget counts distinct cells and is checked before a new cell is added, so at
            // most 262144 are held.
            if (this.cells.size() >= 262144) {
                throw new IllegalArgumentException("World brush pixel budget exceeded");
            }
            final int color = colors.color(px, py, along);
            // A color of 0 fails this check too, since its top byte is 0.
            if (color >>> 24 != 255) throw new IllegalArgumentException("World brush colors must be opaque");
            this.cells.put(key, color);
        });
    }

    /**
     * Sorting the keys gives row-major order, so cells that touch in a row and share a color sit
     * next to each other and merge. The inner loop moves index past the run, and the decrement
     * leaves the outer increment on the first key not merged. Example, width 10, keys 12, 13 and
     * 14 red and key 15 blue: spans (2, 1, 3, red) then (5, 1, 1, blue).
     */
    public List<PixelSpan> spans(final int maximumSpans) {
        final var keys = new ArrayList<>(this.cells.keySet());
        Collections.sort(keys);
        final var result = new ArrayList<PixelSpan>();
        for (int index = 0; index < keys.size() && result.size() < maximumSpans; index++) {
            final int start = keys.get(index);
            final int py = start / this.width;
            final int px = start % this.width;
            final int color = this.cells.get(start);
            int end = px + 1;
            while (++index < keys.size()) {
                final int key = keys.get(index);
                if (key / this.width != py
                        || key % this.width != end
                        || this.cells.get(key) != color) {
                    break;
                }
                end++;
            }
            index--;
            result.add(new PixelSpan(px, py, end - px, color));
        }
        return List.copyOf(result);
    }

    @FunctionalInterface
    public interface CellColorResolver {
        int color(int pixelX, int pixelY, double progress);
    }
}
