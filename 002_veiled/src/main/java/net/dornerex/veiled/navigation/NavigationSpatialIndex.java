/*
 * Buckets navigation node ids by the chunk column under their position and answers two queries
 * from those buckets: the nearest acceptable node within 1.5 blocks, and every node within a
 * radius. Buckets hold only ids, which are resolved through graph.nodes().get(id). The queries
 * therefore need the same graph that build used.
 */
package net.dornerex.veiled.navigation;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.concurrent.CancellationException;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Deterministic chunk-local nearest-node index. */
public final class NavigationSpatialIndex {
    /**
     * A squared limit of 2.25, which is a 1.5 block radius. It also seeds bestDistance, so nothing
     * farther can win.
     */
    private static final double MAX_DISTANCE_SQR = 1.5 * 1.5;
    private final Long2ObjectOpenHashMap<int[]> byChunk;

    private NavigationSpatialIndex(Long2ObjectOpenHashMap<int[]> byChunk) { this.byChunk = byChunk; }

    public static NavigationSpatialIndex build(NavigationGraph graph) {
        Long2ObjectOpenHashMap<IntArrayList> temporary = new Long2ObjectOpenHashMap<>();
        for (NavigationNode node : graph.nodes()) {
            // Checks for interruption only when an id's low eight bits are zero, about once per
            // 256 nodes.
            if ((node.id() & 0xff) == 0 && Thread.currentThread().isInterrupted())
                throw new CancellationException();
            Vec3 pos = node.position();
            temporary.computeIfAbsent(ChunkPos.pack(Mth.floor(pos.x) >> 4, Mth.floor(pos.z) >> 4),
                    ignored -> new IntArrayList()).add(node.id());
        }
        Long2ObjectOpenHashMap<int[]> result = new Long2ObjectOpenHashMap<>();
        temporary.long2ObjectEntrySet().forEach(entry -> result.put(entry.getLongKey(), entry.getValue().toIntArray()));
        return new NavigationSpatialIndex(result);
    }

    public int nearest(NavigationGraph graph, Vec3 origin, NavigationObstacles obstacles) {
        return nearest(graph, origin, obstacles, false);
    }

    public int nearest(NavigationGraph graph, Vec3 origin, NavigationObstacles obstacles, boolean climbing) {
        int centerX = Mth.floor(origin.x) >> 4, centerZ = Mth.floor(origin.z) >> 4;
        // This is ceil(1.5 / 16) = 1, so a 3 by 3 block of chunks is searched. A point at x = 31.9
        // in chunk 1 still reaches a node at x = 32.5 in chunk 2.
        int radius = (int) Math.ceil(Math.sqrt(MAX_DISTANCE_SQR) / 16.0);
        int best = -1;
        double bestDistance = MAX_DISTANCE_SQR;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                int[] ids = byChunk.get(ChunkPos.pack(centerX + dx, centerZ + dz));
                if (ids == null) continue;
                for (int id : ids) {
                    // Ladder nodes count only when climbing is true, and other nodes only when it
                    // is false.
                    if ((graph.nodes().get(id).kind() == NavigationNodeKind.LADDER) != climbing) continue;
                    Vec3 position = graph.nodes().get(id).position();
                    if (Math.abs(position.y - origin.y) > .6) continue;
                    double distance = position.distanceToSqr(origin);
                    // Equal distances keep the lower id, so the result does not depend on bucket
                    // order. The obstacle test runs only for a candidate that would replace the
                    // current best. The result is -1 when nothing passes.
                    if (distance >= MAX_DISTANCE_SQR || distance > bestDistance
                            || distance == bestDistance && id > best) continue;
                    if (obstacles.allows(origin, List.of(position))) { bestDistance = distance; best = id; }
                }
            }
        return best;
    }

    public int[] within(NavigationGraph graph, Vec3 center, double radius) {
        int chunkX = Mth.floor(center.x) >> 4, chunkZ = Mth.floor(center.z) >> 4;
        // One extra ring of chunks beyond ceil(radius / 16): a radius of 10 scans 5 by 5 chunks.
        // The distance test includes points exactly on the radius.
        int chunkRadius = (int) Math.ceil(radius / 16.0) + 1;
        IntArrayList result = new IntArrayList();
        double radiusSquared = radius * radius;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++)
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int[] ids = byChunk.get(ChunkPos.pack(chunkX + dx, chunkZ + dz));
                if (ids == null) continue;
                for (int id : ids) if (graph.nodes().get(id).position().distanceToSqr(center) <= radiusSquared) result.add(id);
            }
        return result.toIntArray();
    }
}
