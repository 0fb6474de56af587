/*
 * Builds the boxes and chunk sets used to probe terrain around a position: a body box 0.6 wide and
 * 1.8 tall, a taller search box, and the set of packed chunk coordinates that each box covers.
 */
package net.dornerex.veiled.map.validation;

import java.util.HashSet;
import java.util.Set;

import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public final class TerrainProbe {
    private static final double BODY_RADIUS = 0.30;
    private static final double COLLISION_EPSILON = 1.0e-7;

    private TerrainProbe() {
    }

    static AABB terrainSearch(PositionRegion position) {
        return horizontalBox(position.x(), position.y() - 4.0, position.z(), position.y() + 5.0);
    }

    static AABB standingBody(double x, double y, double z) {
        return horizontalBox(x, y + 0.01, z, y + 1.8);
    }

    static Set<Long> terrainSearchChunks(AABB search) {
        return chunks(search, 0.0, 0);
    }

    public static Set<Long> validationChunks(PositionRegion position) {
        return chunks(terrainSearch(position), COLLISION_EPSILON, 1);
    }

    public static Set<Long> standingChunks(PositionRegion position) {
        return chunks(standingBody(position.x(), position.y(), position.z()),
                COLLISION_EPSILON, 1);
    }

    private static AABB horizontalBox(double x, double minY, double z, double maxY) {
        return new AABB(x - BODY_RADIUS, minY, z - BODY_RADIUS, x + BODY_RADIUS, maxY,
                z + BODY_RADIUS);
    }

    /**
     * Box edges are floored to block coordinates, widened by epsilon and by radius blocks, then
     * shifted right by four to give chunk coordinates, which rounds negatives down. For x = 15.9
     * the body spans 15.6 to 16.2, so blocks 15 and 16 give chunks 0 and 1; with radius 1 the
     * blocks run from 14 to 17, which are still chunks 0 and 1.
     */
    private static Set<Long> chunks(AABB search, double epsilon, int radius) {
        int minX = (Mth.floor(search.minX - epsilon) - radius) >> 4;
        int maxX = (Mth.floor(search.maxX + epsilon) + radius) >> 4;
        int minZ = (Mth.floor(search.minZ - epsilon) - radius) >> 4;
        int maxZ = (Mth.floor(search.maxZ + epsilon) + radius) >> 4;
        Set<Long> result = new HashSet<>();
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                result.add(ChunkPos.pack(x, z));
        return result;
    }
}
