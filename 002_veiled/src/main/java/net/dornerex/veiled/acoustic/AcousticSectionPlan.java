/*
 * Lists the section keys spanning the grid from its first cell to its last, keeping only chunk
 * columns the circular play area intersects, each with every section layer in that vertical range,
 * as an immutable list.
 */
package net.dornerex.veiled.acoustic;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.CircularPlayArea;

public final class AcousticSectionPlan {
    public record Key(int x, int y, int z) {}

    private AcousticSectionPlan() {}

    public static List<Key> create(AcousticGrid grid, CircularPlayArea area) {
        var last = grid.cellCount() - 1;
        var result = new ArrayList<Key>();
        // Shifting right by 4 floors block coordinates to section coordinates, negatives included:
        // block -1 gives section -1, and block 17 gives section 1.
        for (var x = grid.xAt(0) >> 4; x <= grid.xAt(last) >> 4; x++) {
            for (var z = grid.zAt(0) >> 4; z <= grid.zAt(last) >> 4; z++) {
                // A column outside the area is skipped before the vertical loop, so it adds no
                // keys.
                if (!area.intersectsChunk(x, z)) {
                    continue;
                }
                for (var y = grid.yAt(0) >> 4; y <= grid.yAt(last) >> 4; y++) {
                    result.add(new Key(x, y, z));
                }
            }
        }
        return List.copyOf(result);
    }
}
