/*
 * Validates a mask of uncolored spans and merges it into per-row bit sets. It then gives every
 * masked pixel the terrain color under its unprojected center and regroups equal neighbours into
 * colored spans. Rows come out in ascending y from the TreeMap and pixels left to right, so a
 * given mask always yields the same span order. Each lookup goes through the injected sampler.
 */
package net.dornerex.veiled.map.authoring.capture;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

/// Converts a raster mask into terrain spans sampled above their projected world locations.
public final class CartographyTerrainPainter {

    private final CartographyBlockColorSampler sampler;

    /// Creates a painter backed by a surface sampler.
    public CartographyTerrainPainter(CartographyBlockColorSampler sampler) {
        this.sampler = sampler;
    }

    /// Samples each masked pixel from the highest colored block at its projected world column.
    ///
    /// Identical adjacent colors are coalesced deterministically by row and left-to-right scan order.
    public List<PixelSpan> paintSurface(ServerLevel level, MapPage page, List<PixelSpan> coverage) {
        // Merging into bit sets counts overlapping or repeated spans once: spans (0,0,len 3) and
        // (1,0,len 3) set bits 0 to 3, so masked grows by 4, not 6.
        TreeMap<Integer, BitSet> rows = new TreeMap<>();
        long masked = 0L;
        for (PixelSpan span : coverage) {
            if (span.color() != -1 || span.y() >= page.height()
                    || span.x() + span.length() > page.width()) {
                throw new IllegalArgumentException("Invalid terrain coverage mask");
            }
            BitSet bits = rows.computeIfAbsent(span.y(), ignored -> new BitSet(page.width()));
            int before = bits.cardinality();
            bits.set(span.x(), span.x() + span.length());
            masked += bits.cardinality() - before;
            // The 4096 cap limits distinct masked pixels. It is checked after each span is merged,
            // before any world sampling starts.
            if (masked > 4096L) {
                throw VeiledOperationException.translated("screen.veiled.cartography.terrain_sample_limit");
            }
        }
        List<PixelSpan> result = new ArrayList<>();
        for (Map.Entry<Integer, BitSet> row : rows.entrySet()) {
            int y = row.getKey();
            BitSet bits = row.getValue();
            for (int x = bits.nextSetBit(0); x >= 0; x = bits.nextSetBit(x + 1)) {
                int color = sample(level, page, x, y);
                int end = x + 1;
                while (end < page.width() && bits.get(end) && sample(level, page, end, y) == color) end++;
                result.add(new PixelSpan(x, y, end - x, color));
                // Setting x to end - 1 lets the loop's nextSetBit(x + 1) resume at the first
                // masked pixel not yet in a span.
                x = end - 1;
                if (result.size() > 262144) {
                    throw new IllegalArgumentException("Terrain gesture has too many spans");
                }
            }
        }
        return List.copyOf(result);
    }

    private int sample(ServerLevel level, MapPage page, int x, int y) {
        // Pixels are unprojected at their centers, so pixel (3, 5) maps from map point (3.5, 5.5).
        // Non-finite results are rejected before flooring to a block column.
        WorldXZ world = page.projection().unproject(new MapPoint(x + 0.5D, y + 0.5D));
        if (!Double.isFinite(world.x()) || !Double.isFinite(world.z())) {
            throw new IllegalArgumentException("Invalid projected terrain position");
        }
        return sampler.sampleSurface(level, Mth.floor(world.x()), Mth.floor(world.z()));
    }
}
