/*
 * Records which page cells a single-color brush covers as it moves along segments, one bit per
 * cell, and turns them into horizontal spans of that color. segment walks each segment with
 * PixelSegmentTraversal and counts every newly set bit. spans scans the bit set and keeps a full
 * result until another cell is painted.
 */
package net.dornerex.veiled.map.cartography.raster;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapPoint;

public final class PixelStroke {

    private final int width;
    private final int height;
    private final int diameter;
    private final int color;
    /** One bit per painted page cell (row-major). */
    private final BitSet cells = new BitSet();

    /**
     * The number of set bits in cells, raised only when a new bit is set.
     */
    private int count;
    /**
     * Holds the span list from the last full-budget read and is cleared whenever a new cell is
     * set.
     */
    private java.util.List<PixelSpan> cached;

    public PixelStroke(final int width, final int height, final int diameter, final int color) {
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
        // The color is not checked here. A non-zero color that is not opaque fails only when spans
        // builds PixelSpan records.
        this.color = color;
    }

    public int size() { return this.count; }

    public void segment(final MapPoint from, final MapPoint to) {
        PixelSegmentTraversal.visit(this.width, this.height, this.diameter, from, to, (px, py, along) -> {
            final int key = py * this.width + px;
            // A cell that is already set, from overlapping brush squares, neither counts again nor
            // clears the cache.
            if (this.cells.get(key)) return;
            if (this.count >= 262144) {
                throw new IllegalArgumentException("World brush reached its pixel budget. Finish or discard the trace.");
            }
            this.cells.set(key);
            this.count++;
            this.cached = null;
        });
    }

    public java.util.List<PixelSpan> spans(final int maximumSpans) {
        if (this.cached != null) {
            // A smaller budget reads a prefix of the cached list, which matches a fresh scan
            // because both run in row-major order.
            return this.cached.size() <= maximumSpans ? this.cached : this.cached.subList(0, maximumSpans);
        }
        /* Greedy horizontal coalescing of set bits, jumping gaps via {@code nextClearBit}. */
        final var result = new ArrayList<PixelSpan>();
        int start = this.cells.nextSetBit(0);
        while (start >= 0 && result.size() < maximumSpans) {
            /* A run of set bits is cut at the end of its row. */
            final int rowEnd = (start / this.width + 1) * this.width;
            // Example, width 10 with bits 17 to 22 set: rowEnd is 20, so the first span is x 7, y
            // 1, length 3, and the next one starts at bit 20, which is x 0, y 2.
            int end = java.lang.Math.min(this.cells.nextClearBit(start), rowEnd);
            result.add(new PixelSpan(start % this.width, start / this.width, end - start, this.color));
            start = this.cells.nextSetBit(end);
        }
        final var spans = List.copyOf(result);
        /* Only a read with the full span budget is cached. */
        if (maximumSpans >= 262144) this.cached = spans;
        return spans;
    }
}
