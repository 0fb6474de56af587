/*
 * Lists the chunk sections an acoustic capture must read: every section between the grid's first
 * and last cell, limited to chunk columns that intersect the play area.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;
import net.dornerex.veiled.map.model.geometry.PlayArea;

/** Finite section plan covering the grid's chunks that intersect the play area. */
public final class AcousticSectionPlan {
    public record Key(int x, int y, int z) { }

    private AcousticSectionPlan() {
    }

    /**
     * A right shift by 4 turns block coordinates into section coordinates and floors negatives, so
     * block x -1 gives -1 and x 31 gives 1. Cell 0 serves as the low corner and the last cell as
     * the high one.
     */
    public static List<Key> create(AcousticGrid grid, PlayArea area) {
        int last = grid.cellCount() - 1;
        ArrayList<Key> result = new ArrayList<>();
        for (int x = grid.xAt(0) >> 4; x <= grid.xAt(last) >> 4; x++)
            for (int z = grid.zAt(0) >> 4; z <= grid.zAt(last) >> 4; z++) {
                if (!area.intersectsChunk(x, z)) continue;
                for (int y = grid.yAt(0) >> 4; y <= grid.yAt(last) >> 4; y++) result.add(new Key(x, y, z));
            }
        // Returns an unmodifiable list, so callers share the plan without being able to change it.
        return List.copyOf(result);
    }
}
