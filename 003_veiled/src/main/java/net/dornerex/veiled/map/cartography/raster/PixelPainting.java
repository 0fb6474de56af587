/*
 * Builds lists of PixelSpan records for drawing tools: Bresenham lines, outlined or filled
 * rectangles, and a scanline flood fill over a PixelLayer. The fill reads cells straight from the
 * layer's tiles and decodes each tile once, on first use. It grows horizontal runs of cells equal
 * to the seed cell's color and tracks them in a visited bit set instead of writing results back,
 * so the source layer is never changed. A sample budget, a cancellation check and a span limit
 * bound the fill's work.
 */
package net.dornerex.veiled.map.cartography.raster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

public final class PixelPainting {

    private PixelPainting() {}

    @FunctionalInterface
    public interface CellConsumer {
        void accept(int pageX, int pageY);
    }

    /**
     * Integer Bresenham walk from (x0, y0) to (x1, y1) that passes every cell, both endpoints
     * included, to consumer. y0 is reused as the moving row. The error term lets x and y both step
     * in one pass, which gives 8-connected lines.
     */
    public static void visitLine(final int x0, int y0, final int x1, int y1, final CellConsumer consumer) {
        final int dx = java.lang.Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        final int dy = -java.lang.Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy, currentX = x0;
        for (; ; ) {
            consumer.accept(currentX, y0);
            if (currentX == x1 && y0 == y1) return;
            final int doubled = 2 * err;
            if (doubled >= dy) {
                err += dy;
                currentX += sx;
            }
            if (doubled <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    public static List<PixelSpan> line(final int x0, final int y0, final int x1, final int y1, final int color) {
        final var result = new ArrayList<PixelSpan>();
        // Each point becomes a one-cell span, so a point with a negative coordinate makes
        // PixelSpan throw.
        visitLine(x0, y0, x1, y1, (x, y) -> result.add(new PixelSpan(x, y, 1, color)));
        return List.copyOf(result);
    }

    public static List<PixelSpan> rectangle(
            final int x0,
            final int y0,
            final int x1,
            final int y1,
            final int color,
            final boolean filled) {
        // The corners may be given in any order.
        final int left = java.lang.Math.min(x0, x1), right = java.lang.Math.max(x0, x1);
        final int top = java.lang.Math.min(y0, y1), bottom = java.lang.Math.max(y0, y1);
        final var result = new ArrayList<PixelSpan>();
        for (int y = top; y <= bottom; y++) {
            // The top and bottom rows, or every row when filled, are one full-width span, while
            // the middle rows of an outline get only their two edge cells. Example, corners (2,5)
            // and (4,7): rows 5 and 7 each span 3 cells, and row 6 gets cells 2 and 4.
            if (filled || y == top || y == bottom) result.add(new PixelSpan(left, y, right - left + 1, color));
            else {
                result.add(new PixelSpan(left, y, 1, color));
                // Avoids a duplicate span when the rectangle is one column wide.
                if (right != left) result.add(new PixelSpan(right, y, 1, color));
            }
        }
        return List.copyOf(result);
    }

    public static List<PixelSpan> fill(
            final PixelLayer layer, final int width, final int height, final int x, final int y, final int color) {
        // Uses a budget of 32,000,000 samples and no cancellation.
        return fill(layer, width, height, x, y, color, 32_000_000, () -> false);
    }

    public static List<PixelSpan> fill(
            final PixelLayer layer,
            final int width,
            final int height,
            final int x,
            final int y,
            final int color,
            final int sampleBudget,
            final BooleanSupplier cancelled) {
        return fill(layer, width, height, x, y, color, sampleBudget, cancelled, true);
    }

    public static List<PixelSpan> fillSelection(
            final PixelLayer layer,
            final int width,
            final int height,
            final int x,
            final int y,
            final int sampleBudget,
            final BooleanSupplier cancelled) {
        // Color -1 passes PixelSpan's opacity check because its top byte is 255. Because
        // successWhenUnchanged is false, the region is returned even when the seed cell already
        // holds -1.
        return fill(layer, width, height, x, y, -1, sampleBudget, cancelled, false);
    }

    private static List<PixelSpan> fill(
            final PixelLayer layer,
            final int width,
            final int height,
            final int x,
            final int y,
            final int color,
            final int sampleBudget,
            final BooleanSupplier cancelled,
            final boolean successWhenUnchanged) {
        // A seed outside the page gives an empty list.
        if (x < 0 || y < 0 || x >= width || y >= height) return List.of();
        if (cancelled.getAsBoolean()) throw new CancellationException();
        final var tiles = new HashMap<Integer, PixelTile>();
        // Uses the same tileY * 256 + tileX key that the sampler builds from cell coordinates.
        layer.tiles().forEach(tile -> tiles.put(tile.tileY() * 256 + tile.tileX(), tile));
        final var decoded = new HashMap<Integer, int[]>();
        final int[] remaining = new int[] {sampleBudget};
        final IntBinaryOperator sample = (sampleX, sampleY) -> {
            // Every sample uses one unit of the budget, repeated samples of the same cell
            // included, and the fill fails once the budget runs out.
            if (--remaining[0] < 0) throw new IllegalArgumentException("Fill processing budget exceeded");
            // Poll for cancellation every 1024 samples.
            if ((remaining[0] & 0x3ff) == 0
                    && (cancelled.getAsBoolean()
                    || Thread.currentThread().isInterrupted())) {
                throw new CancellationException();
            }
            final int key = sampleY / PixelTile.SIZE * 256 + sampleX / PixelTile.SIZE;
            // computeIfAbsent records no entry when the mapping function returns null, so an
            // absent tile is looked up again on each sample and always reads as 0.
            final var cells = decoded.computeIfAbsent(key, ignored -> tiles.containsKey(key) ? tiles.get(key).decode() : null);
            return cells == null
                    ? 0
                    : cells[sampleY % PixelTile.SIZE * PixelTile.SIZE + sampleX % PixelTile.SIZE];
        };
        final int target = sample.applyAsInt(x, y);
        // For a plain fill, a seed that already holds the fill color needs no spans.
        if (successWhenUnchanged && target == color) return List.of();
        // The fill ends only because of this set: filled cells keep their old color in the sampled
        // layer, so each run is marked as visited as soon as it is emitted.
        final var visited = new BitSet(width * height);
        final var queue = new ArrayDeque<Integer>();
        queue.add(y * width + x);
        final var result = new ArrayList<PixelSpan>();
        while (!queue.isEmpty()) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            // removeLast makes the queue behave as a stack, so the fill works depth first. A cell
            // that was queued twice is dropped here on its second visit.
            final int index = queue.removeLast();
            final int currentY = index / width;
            final int currentX = index % width;
            if (visited.get(index) || sample.applyAsInt(currentX, currentY) != target) continue;
            int left = currentX;
            int right = currentX;
            // Extends the run in both directions over unvisited cells of the target color.
            while (left > 0
                    && !visited.get(currentY * width + left - 1)
                    && sample.applyAsInt(left - 1, currentY) == target) left--;
            while (right + 1 < width
                    && !visited.get(currentY * width + right + 1)
                    && sample.applyAsInt(right + 1, currentY) == target) right++;
            visited.set(currentY * width + left, currentY * width + right + 1);
            result.add(new PixelSpan(left, currentY, right - left + 1, color));
            // The fill aborts once it has more than 262144 spans.
            if (result.size() > 262144) throw new IllegalArgumentException("Fill is too complex");
            // For the rows above and below, queues one seed at the leftmost cell of each stretch
            // of matching cells beside the run. Example, run 0 to 5 with matches at 1, 2 and 4:
            // the seeds are 1 and 4.
            for (final int neighbour : new int[] {currentY - 1, currentY + 1}) {
                if (neighbour < 0 || neighbour >= height) continue;
                boolean open = false;
                for (int neighbourX = left; neighbourX <= right; neighbourX++) {
                    final int neighbourIndex = neighbour * width + neighbourX;
                    final boolean matching = !visited.get(neighbourIndex)
                            && sample.applyAsInt(neighbourX, neighbour) == target;
                    if (matching && !open) queue.add(neighbourIndex);
                    open = matching;
                }
            }
        }
        return List.copyOf(result);
    }
}
