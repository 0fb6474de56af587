/*
 * Checks whether a straight shortcut between two route points can be walked in the loaded client
 * world, for the route smoother. canWalk samples the segment every quarter block and needs each
 * sample to have a clear player-sized box and a surface under the feet. Doors and wooden trapdoors
 * inside the body box pass only when they sit on a graph portal not blocked by the access
 * snapshot, and are then tested as open.
 */
package net.dornerex.veiled.client.navigation;

import java.util.HashMap;
import java.util.Map;

import net.dornerex.veiled.navigation.NavigationAccessSnapshot;
import net.dornerex.veiled.navigation.NavigationBlockPolicy;
import net.dornerex.veiled.navigation.NavigationGraph;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Verifies a shortened client-side path against live movement clearance. */
final class ClientNavigationShortcutValidator {
    /**
     * The body box is 0.6 wide and 1.8 tall.
     */
    private static final double HALF_WIDTH = 0.30; private static final double HEIGHT = 1.80;
    /**
     * Maps packed block positions to portal indexes in graph.portals(); with duplicate positions
     * the last index wins.
     */
    private final ClientLevel level; private final Map<Long, Integer> portalIds = new HashMap<>();
    private final NavigationAccessSnapshot access;

    ClientNavigationShortcutValidator(ClientLevel level, NavigationGraph graph, NavigationAccessSnapshot access) {
        this.level = level; this.access = access;
        for (int i = 0; i < graph.portals().size(); ++i) portalIds.put(graph.portals().get(i).asLong(), i);
    }

    /** Returns whether a straight drawable-route shortcut sweeps a clear body volume. */
    boolean canWalk(Vec3 from, Vec3 to) {
        // Only level shortcuts (height change up to 0.02) of at most 8 blocks (squared 64) are
        // considered.
        if (Math.abs(from.y - to.y) > .02 || from.distanceToSqr(to) > 64 || !access.permitted()) return false;
        // A 3-block shortcut gives 12 steps and 13 samples, both ends included; a zero-length one
        // samples its point twice.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / .25));
        for (int i = 0; i <= steps; ++i) {
            var point = from.lerp(to, i / (double) steps); var block = BlockPos.containing(point.x, point.y, point.z);
            if (level.isOutsideBuildHeight(block) || !level.getWorldBorder().isWithinBounds(block) || !bodyClear(point) || !supported(point)) return false;
        }
        return true;
    }

    private boolean bodyClear(Vec3 feet) {
        AABB body = new AABB(feet.x - HALF_WIDTH, feet.y + 1.0E-5, feet.z - HALF_WIDTH, feet.x + HALF_WIDTH, feet.y + HEIGHT - 1.0E-5, feet.z + HALF_WIDTH);
        // nextDown keeps a box ending exactly on a block boundary from including the next block.
        for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ), BlockPos.containing(Math.nextDown(body.maxX), Math.nextDown(body.maxY), Math.nextDown(body.maxZ)))) {
            // An unloaded chunk counts as blocked.
            if (!level.hasChunk(position.getX() >> 4, position.getZ() >> 4)) return false; var state = level.getBlockState(position);
            var kind = NavigationBlockPolicy.classify(level, position, state);
            if (kind == NavigationBlockPolicy.Kind.AIR || kind == NavigationBlockPolicy.Kind.CARPET || kind == NavigationBlockPolicy.Kind.LADDER) continue;
            if (kind == NavigationBlockPolicy.Kind.HAZARD) return false;
            // A door off the portal map or on a blocked portal fails; otherwise its open shape is
            // tested.
            if (kind == NavigationBlockPolicy.Kind.DOOR) { Integer id = portalIds.get(position.asLong()); if (id == null || access.blockedPortals().contains(id)) return false; state = state.setValue(DoorBlock.OPEN, true); }
            if (kind == NavigationBlockPolicy.Kind.TRAPDOOR && state.is(BlockTags.WOODEN_TRAPDOORS)) { Integer id = portalIds.get(position.asLong()); if (id == null || access.blockedPortals().contains(id)) return false; state = state.setValue(TrapDoorBlock.OPEN, true); }
            for (AABB local : state.getCollisionShape(level, position, CollisionContext.empty()).toAabbs()) if (local.move(position).intersects(body)) return false;
        }
        return true;
    }

    private boolean supported(Vec3 feet) {
        // The footprint reaches 0.035 below the feet.
        AABB footprint = new AABB(feet.x - HALF_WIDTH, feet.y - .035, feet.z - HALF_WIDTH, feet.x + HALF_WIDTH, feet.y + 1.0E-5, feet.z + HALF_WIDTH);
        for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(footprint.minX, footprint.minY, footprint.minZ), BlockPos.containing(Math.nextDown(footprint.maxX), Math.nextDown(footprint.maxY), Math.nextDown(footprint.maxZ)))) {
            if (!level.hasChunk(position.getX() >> 4, position.getZ() >> 4)) return false;
            var state = level.getBlockState(position);
            var kind = NavigationBlockPolicy.classify(level, position, state);
            if (kind == NavigationBlockPolicy.Kind.HAZARD) return false;
            if (kind == NavigationBlockPolicy.Kind.DOOR) state = state.setValue(DoorBlock.OPEN, true);
            if (kind == NavigationBlockPolicy.Kind.TRAPDOOR && state.is(BlockTags.WOODEN_TRAPDOORS)) state = state.setValue(TrapDoorBlock.OPEN, true);
            if (kind == NavigationBlockPolicy.Kind.AIR || kind == NavigationBlockPolicy.Kind.CARPET || kind == NavigationBlockPolicy.Kind.LADDER) continue;
            // One collision box whose top lies within 0.035 of the feet and overlaps the footprint
            // is enough support.
            for (AABB local : state.getCollisionShape(level, position, CollisionContext.empty()).toAabbs()) { AABB shape = local.move(position); if (Math.abs(shape.maxY - feet.y) < .035 && shape.intersects(footprint)) return true; }
        }
        return false;
    }
}
