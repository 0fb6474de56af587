/*
 * Buckets node ids by the 16-block chunk column of their position, so lookups only inspect nearby
 * chunks. build groups ids under packed chunk keys and freezes each group as an int array. nearest
 * picks the closest qualifying node within 1.5 blocks, and within returns every node inside a
 * radius. Lookups index the given graph's node list with the stored ids, so that graph must be the
 * one the index was built from.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationObstacles;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class NavigationSpatialIndex {
    /**
     * Squared limit, compared with squared distances so no square roots are needed.
     */
    private static final double MAX_DISTANCE_SQR = 1.5D * 1.5D;
    private final Long2ObjectOpenHashMap<int[]> byChunk;

    private NavigationSpatialIndex(Long2ObjectOpenHashMap<int[]> byChunk) {
        this.byChunk = byChunk;
    }

    public static NavigationSpatialIndex build(NavigationGraph graph) {
        Long2ObjectOpenHashMap<IntArrayList> temporary = new Long2ObjectOpenHashMap<>();
        for (NavigationNode node : graph.nodes()) {
            // Checks the interrupt flag every 256 nodes here and every 256 buckets below.
            if ((node.id() & 0xFF) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            Vec3 pos = node.position();
            // Flooring and then shifting right by 4 gives the chunk coordinate, negatives
            // included: x = -0.5 floors to -1 and falls in chunk -1.
            temporary.computeIfAbsent(
                    ChunkPos.pack(Mth.floor(pos.x) >> 4, Mth.floor(pos.z) >> 4),
                    ignored -> new IntArrayList()
            ).add(node.id());
        }
        Long2ObjectOpenHashMap<int[]> result = new Long2ObjectOpenHashMap<>();
        int buckets = 0;
        for (var entry : temporary.long2ObjectEntrySet()) {
            if ((buckets++ & 0xFF) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            result.put(entry.getLongKey(), entry.getValue().toIntArray());
        }
        return new NavigationSpatialIndex(result);
    }

    int bucketCount() {
        return byChunk.size();
    }

    public int nearest(NavigationGraph graph, Vec3 origin, NavigationObstacles obstacles) {
        return nearest(graph, origin, obstacles, false);
    }

    public int nearest(NavigationGraph graph, Vec3 origin, NavigationObstacles obstacles,
            boolean climbing) {
        int centerX = Mth.floor(origin.x) >> 4;
        int centerZ = Mth.floor(origin.z) >> 4;
        // ceil(1.5 / 16) is 1, so the search covers the 3 by 3 chunks around the origin, which
        // holds every node within 1.5 blocks.
        int radius = (int) Math.ceil(Math.sqrt(MAX_DISTANCE_SQR) / 16D);
        int best = -1;
        // Starting at the limit means only nodes closer than 1.5 blocks can be chosen.
        double nearest = MAX_DISTANCE_SQR;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int[] ids = byChunk.get(ChunkPos.pack(centerX + dx, centerZ + dz));
                if (ids == null) {
                    continue;
                }
                for (int id : ids) {
                    // When climbing, only LADDER nodes qualify; otherwise only non-ladder nodes
                    // do.
                    if (graph.nodes().get(id).kind()
                            == NavigationNodeKind.LADDER != climbing) {
                        continue;
                    }
                    Vec3 position = graph.nodes().get(id).position();
                    // Nodes more than 0.6 blocks above or below the origin are skipped.
                    if (Math.abs(position.y - origin.y) > 0.6D) {
                        continue;
                    }
                    double distance = position.distanceToSqr(origin);
                    // Equal distances go to the lower id, so the result does not depend on chunk
                    // or bucket order. The obstacle check runs only for candidates that would
                    // improve the result.
                    if (distance >= MAX_DISTANCE_SQR || distance > nearest
                            || distance == nearest && id > best) {
                        continue;
                    }
                    // Candidates that obstacles.allows rejects for the passage from origin to this
                    // position are skipped.
                    if (!obstacles.allows(origin, List.of(position))) {
                        continue;
                    }
                    nearest = distance;
                    best = id;
                }
            }
        }
        // -1 when no node qualifies.
        return best;
    }

    public int[] within(NavigationGraph graph, Vec3 center, double radius) {
        int chunkX = Mth.floor(center.x) >> 4;
        int chunkZ = Mth.floor(center.z) >> 4;
        // Adds one more chunk ring on top of ceil(radius / 16), so radius 20 scans chunk offsets
        // -3 to 3.
        int chunkRadius = (int) Math.ceil(radius / 16D) + 1;
        IntArrayList result = new IntArrayList();
        double radiusSquared = radius * radius;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int[] ids = byChunk.get(ChunkPos.pack(chunkX + dx, chunkZ + dz));
                if (ids == null) {
                    continue;
                }
                for (int id : ids) {
                    if (graph.nodes().get(id).position().distanceToSqr(center)
                            <= radiusSquared) {
                        result.add(id);
                    }
                }
            }
        }
        // Ids come out grouped by chunk in scan order, not sorted by distance or id.
        return result.toIntArray();
    }
}
