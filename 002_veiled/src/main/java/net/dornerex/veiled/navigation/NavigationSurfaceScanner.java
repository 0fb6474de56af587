/*
 * Builds a column index of standing heights from captured section geometry. Each non-air block
 * near the circular play area contributes the tops of its support shapes, sampled on a half-block
 * X/Z grid. Sections are visited in sorted key order so repeated scans produce the same result. An
 * interrupt between sections aborts with CancellationException.
 */
package net.dornerex.veiled.navigation;

import java.util.concurrent.CancellationException;

import net.dornerex.veiled.map.CircularPlayArea;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;

/** Finds every standing top per half-block XZ column from the captured block snapshot. */
public final class NavigationSurfaceScanner {
    private NavigationSurfaceScanner() {}

    static NavigationColumnIndex scan(CapturedMapGeometry geometry, NavigationCollisionSnapshot collision) {
        NavigationColumnIndex result = new NavigationColumnIndex();
        CircularPlayArea area = geometry.definition().playArea();
        for (long sectionKey : geometry.sections().keySet().stream().sorted().toList()) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            SectionPos section = SectionPos.of(sectionKey);
            geometry.sections().get(sectionKey).forEachState((x, y, z, raw) -> {
                if (raw.isAir()) return;
                BlockPos pos = new BlockPos(section.minBlockX() + x, section.minBlockY() + y,
                        section.minBlockZ() + z);
                // A coarse square cull around the play area. The exact circle test is applied
                // later to each sample.
                if (pos.getX() + 2 < area.centerX() - area.radius() || pos.getX() - 1 > area.centerX() + area.radius()
                        || pos.getZ() + 2 < area.centerZ() - area.radius()
                        || pos.getZ() - 1 > area.centerZ() + area.radius()) return;
                for (AABB box : collision.supportShapes(pos)) {
                    // Skips tops at the world floor, and tops less than 1.81 below the world's
                    // upper limit, where a standing body would not fit.
                    if (box.maxY < geometry.getMinY() + .01 || box.maxY > geometry.getMinY() + geometry.getHeight() - 1.81) continue;
                    // The grid covers the box widened by 0.30 per side, in half-block steps. A
                    // full block from x 5 to 6 yields x 5.0, 5.5 and 6.0.
                    for (int sx = (int) Math.ceil((box.minX - .30) * 2); sx <= (int) Math.floor((box.maxX + .30) * 2); sx++)
                        for (int sz = (int) Math.ceil((box.minZ - .30) * 2); sz <= (int) Math.floor((box.maxZ + .30) * 2); sz++)
                            if (area.contains(sx / 2.0, sz / 2.0))
                                result.add(sx / 2.0, sz / 2.0, box.maxY);
                }
            });
        }
        return result;
    }
}
