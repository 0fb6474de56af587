/*
 * Decides, on the client, which nearby navigation edges are blocked by the blocks around a centre
 * position. Each update scans a 7×7×7 block box, records its states and builds obstacle boxes. It
 * then re-judges edges of nodes within 7 blocks that have no verdict yet, or whose path bounds
 * come near a changed block. Verdicts and the last scan persist between calls, verdicts keyed by
 * edge identity. Only edges whose verdict is new or flipped are returned, alongside the obstacles.
 */
package net.dornerex.veiled.client.navigation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.navigation.NavigationBlockPolicy;
import net.dornerex.veiled.navigation.NavigationEdge;
import net.dornerex.veiled.navigation.NavigationGraph;
import net.dornerex.veiled.navigation.NavigationObstacles;
import net.dornerex.veiled.navigation.PreparedNavigationGraph;
import net.dornerex.veiled.navigation.WalkabilityEvaluator;
import net.dornerex.veiled.navigation.WorldCollisionAdapter;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

final class ClientNavigationObstacleTracker {
    /**
     * edgeChanges maps each edge whose verdict is new or flipped to true when it is now blocked.
     */
    record Update(NavigationObstacles obstacles, Map<NavigationEdge, Boolean> edgeChanges) {}
    private final Long2ObjectOpenHashMap<BlockState> previous = new Long2ObjectOpenHashMap<>();
    /**
     * Identity keys mean that an equal edge object from another graph instance is tracked
     * separately.
     */
    private final Map<NavigationEdge, Boolean> blocked = new IdentityHashMap<>();

    Update update(ClientLevel level, BlockPos origin, PreparedNavigationGraph graph) {
        NavigationGraph navigation = graph.graph();
        Long2ObjectOpenHashMap<BlockState> current = new Long2ObjectOpenHashMap<>();
        List<AABB> boxes = new ArrayList<>();
        Set<Long> changed = new HashSet<>();
        // Scan three blocks sideways, two below and four above the center.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-3, -2, -3), origin.offset(3, 4, 3))) {
            // Blocks in unloaded chunks stay out of current, so they count as changed once their
            // chunk loads.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
            BlockState state = level.getBlockState(pos);
            current.put(pos.asLong(), state);
            // A position absent from the last scan counts as changed, so the first update marks
            // every loaded block.
            if (!previous.containsKey(pos.asLong()) || !Objects.equals(previous.get(pos.asLong()), state))
                changed.add(pos.asLong());
            NavigationBlockPolicy.Kind kind = NavigationBlockPolicy.classify(level, pos, state);
            // Air, carpets and ladders add no obstacle; hazards block their whole cell.
            if (kind == NavigationBlockPolicy.Kind.AIR
                    || kind == NavigationBlockPolicy.Kind.CARPET
                    || kind == NavigationBlockPolicy.Kind.LADDER) continue;
            if (kind == NavigationBlockPolicy.Kind.HAZARD) { boxes.add(new AABB(pos)); continue; }

            // Doors and wooden trapdoors are treated as open.
            if (kind == NavigationBlockPolicy.Kind.DOOR)
                state = state.setValue(DoorBlock.OPEN, true);
            // Other trapdoors keep their stored open state and collision.
            if (kind == NavigationBlockPolicy.Kind.TRAPDOOR && state.is(net.minecraft.tags.BlockTags.WOODEN_TRAPDOORS))
                state = state.setValue(TrapDoorBlock.OPEN, true);
            // The block's collision boxes are relative to the block and are moved to world
            // coordinates.
            for (AABB shape : state.getCollisionShape(level, pos, CollisionContext.empty()).toAabbs())
                boxes.add(shape.move(pos));
        }

        // Re-check nearby edges inside the scanned volume that are new or touch a changed block.
        Set<NavigationEdge> affected = Collections.newSetFromMap(new IdentityHashMap<>());
        var cameraPosition = net.minecraft.world.phys.Vec3.atCenterOf(origin);
        // The 7.0 radius is measured from the block centre of origin. A node found here can still
        // have edges leaving the scanned box, and the next check filters those out.
        for (int active : graph.spatialIndex().within(navigation, cameraPosition, 7.0)) {
            for (NavigationEdge edge : navigation.adjacency().get(active)) {
                if (!insideObservedVolume(level, navigation, edge, origin)) {
                    // An edge outside the volume loses its verdict and is judged anew on return.
                    blocked.remove(edge);
                    continue;
                }
                // An edge that already has a verdict is skipped unless a changed block's inflated
                // box meets its path bounds. Edges without a verdict are always checked.
                if (blocked.containsKey(edge) && changed.stream()
                        .noneMatch(raw -> intersects(edge, navigation, BlockPos.of(raw))))
                    continue;
                affected.add(edge);
            }
        }

        NavigationObstacles obstacles = new NavigationObstacles(boxes);
        // The evaluator sees only this scan's obstacle boxes, treats every region as loaded, and
        // reads climbability from scanned states only.
        WalkabilityEvaluator evaluator = new WalkabilityEvaluator(new WorldCollisionAdapter() {
            @Override public boolean loaded(net.minecraft.world.phys.AABB bounds) { return true; }
            @Override public List<net.minecraft.world.phys.AABB> collisions(
                    net.minecraft.world.phys.AABB bounds) {
                return obstacles.boxes().stream().filter(box -> box.intersects(bounds)).toList();
            }
            @Override public boolean climbable(net.minecraft.world.phys.Vec3 position) {
                // The range spans the block containing the position and the block just below it on
                // each axis. So x = 5.0 checks blocks 4 and 5, while x = 5.5 checks only block 5.
                for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(
                                position.x - 1e-5, position.y - 1e-5, position.z - 1e-5),
                        BlockPos.containing(position))) {
                    BlockState state = current.get(pos.asLong());
                    if (state != null && NavigationBlockPolicy.climbable(state,
                            current.get(pos.below().asLong()))) return true;
                }
                return false;
            }
        }, 0.6, 1.8);
        Map<NavigationEdge, Boolean> result = new IdentityHashMap<>();
        for (NavigationEdge edge : affected) {
            net.minecraft.world.phys.Vec3 start = navigation.nodes().get(edge.from()).position();
            // An edge is blocked first if the obstacles reject its passage. Climb edges that pass
            // are then checked segment by segment from the start node through each passage point.
            boolean nextBlocked = !obstacles.allows(start, edge.passage());
            if (!nextBlocked && edge.traversal() == net.dornerex.veiled.navigation.TraversalType.CLIMB) {
                net.minecraft.world.phys.Vec3 from = start;
                for (net.minecraft.world.phys.Vec3 stop : edge.passage())
                    if (!evaluator.climbSegment(from, (from = stop))) { nextBlocked = true; break; }
            }
            Boolean previous = blocked.put(edge, nextBlocked);
            // Only first verdicts and flips are reported. An unchanged verdict is left out of the
            // result.
            if (previous == null || previous != nextBlocked) result.put(edge, nextBlocked);
        }
        // This scan becomes the baseline for the next call's change detection.
        previous.clear();
        previous.putAll(current);
        return new Update(obstacles, Collections.unmodifiableMap(result));
    }

    /**
     * Returns whether the edge's bounds, widened for the player, fit in the scanned blocks, and
     * whether every chunk those bounds touch is loaded.
     */
    private static boolean insideObservedVolume(ClientLevel level, NavigationGraph graph,
            NavigationEdge edge, BlockPos origin) {
        // Bounds start at the from node and grow over each passage point. Example: with origin x
        // 10, the scanned blocks run from 7 to 13, so the widened X range must stay between faces
        // 7 and 14.
        double minX = graph.nodes().get(edge.from()).position().x;
        double maxX = minX;
        double minY = graph.nodes().get(edge.from()).position().y;
        double maxY = minY;
        double minZ = graph.nodes().get(edge.from()).position().z;
        double maxZ = minZ;
        for (net.minecraft.world.phys.Vec3 coordinate : edge.passage()) {
            minX = Math.min(minX, coordinate.x); maxX = Math.max(maxX, coordinate.x);
            minY = Math.min(minY, coordinate.y); maxY = Math.max(maxY, coordinate.y);
            minZ = Math.min(minZ, coordinate.z); maxZ = Math.max(maxZ, coordinate.z);
        }
        // The edge's bounds, widened by the player's half width and height, must lie inside the
        // scanned volume.
        if (minX - .3 < origin.getX() - 3 || maxX + .3 > origin.getX() + 4
                || minZ - .3 < origin.getZ() - 3 || maxZ + .3 > origin.getZ() + 4
                || minY < origin.getY() - 2
                || maxY + 1.8 > origin.getY() + 5) return false;

        // Chunk indices come from flooring each widened bound and shifting right by four; e.g.
        // -0.2 floors to -1, which is chunk -1.
        int firstX = (int) Math.floor(minX - .3) >> 4;
        int lastX = (int) Math.floor(maxX + .3) >> 4;
        int firstZ = (int) Math.floor(minZ - .3) >> 4;
        int lastZ = (int) Math.floor(maxZ + .3) >> 4;
        // Every chunk the widened bounds touch must be loaded.
        for (int x = firstX; x <= lastX; x++)
            for (int z = firstZ; z <= lastZ; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    /**
     * Tests whether the block, grown by the player's half width on each side and by the height of
     * 1.8 vertically, overlaps the box spanned by the edge's start and passage points.
     */
    private static boolean intersects(NavigationEdge edge, NavigationGraph graph, BlockPos pos) {
        net.minecraft.world.phys.AABB block = new net.minecraft.world.phys.AABB(pos)
                .inflate(.3, 1.8, .3);
        net.minecraft.world.phys.Vec3 start = graph.nodes().get(edge.from()).position();
        net.minecraft.world.phys.AABB path = new net.minecraft.world.phys.AABB(start, start);
        for (net.minecraft.world.phys.Vec3 stop : edge.passage()) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(stop, stop);
            path = path.minmax(box);
        }
        return block.intersects(path);
    }
}
