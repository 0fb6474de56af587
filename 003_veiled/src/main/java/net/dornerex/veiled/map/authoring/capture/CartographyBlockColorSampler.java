/*
 * Turns a block column into an opaque ARGB map color. It finds the highest non-air block that has
 * a map color at or below a ceiling, then shades that color by comparing the block's height with
 * the column one block north. Both public methods pass through sample and differ only in the
 * ceiling they choose. Both throw translated operation exceptions when the chunk is not loaded or
 * the column has no colored block.
 */
package net.dornerex.veiled.map.authoring.capture;

import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public final class CartographyBlockColorSampler {
    public int sampleSurface(ServerLevel level, int x, int z) {
        return sample(level, x, z, level.getMaxY() - 1);
    }

    public int sampleBelow(ServerLevel level, double x, double feetY, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // Subtracting 0.01 picks the block under the feet: feet at exactly 64.0 give 63, the block
        // being stood on. The result is capped at the top build row.
        int startY = Math.min(Mth.floor(feetY - 0.01D), level.getMaxY() - 1);
        return sample(level, blockX, blockZ, startY);
    }

    private int sample(ServerLevel level, int x, int z, int maxY) {
        requireLoaded(level, x, z);
        TerrainColor column = columnColor(level, x, z, maxY);
        if (column == null) throw VeiledOperationException.translated("screen.veiled.cartography.terrain_no_color");
        // The north neighbour is read only when its chunk is present; otherwise brightness stays
        // 1.0 instead of failing. The neighbour uses the same ceiling as the sampled column.
        TerrainColor north = level.getChunkSource().hasChunk(x >> 4, (z - 1) >> 4)
                ? columnColor(level, x, z - 1, maxY)
                : null;
        // Height steps are clamped to ±2, so brightness ranges from 0.76 to 1.24. A column two
        // blocks above its north neighbour turns a red channel of 200 into 248, and Math.min keeps
        // brightened channels at 255 or below.
        double brightness = north == null
                ? 1.0D
                : 1.0D + Mth.clamp(column.height() - north.height(), -2, 2) * 0.12D;
        int color = column.color();
        int red = Math.min(255, (int) (((color >> 16) & 0xff) * brightness));
        int green = Math.min(255, (int) (((color >> 8) & 0xff) * brightness));
        int blue = Math.min(255, (int) ((color & 0xff) * brightness));
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private TerrainColor columnColor(ServerLevel level, int x, int z, int maxY) {
        // Starting from the world-surface heightmap skips the empty sky, and the ceiling keeps
        // sampleBelow from seeing blocks above the player.
        int startY = Math.min(maxY, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
        for (int y = startY; y >= level.getMinY(); y--) {
            BlockPos position = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(position);
            if (state.isAir()) continue;
            MapColor mapColor = state.getMapColor(level, position);
            if (mapColor != MapColor.NONE) return new TerrainColor(mapColor.col, y);
        }
        return null;
    }

    private static void requireLoaded(ServerLevel level, int x, int z) {
        if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
            throw VeiledOperationException.translated("screen.veiled.cartography.terrain_unloaded");
        }
    }

    private record TerrainColor(int color, int height) {}
}
