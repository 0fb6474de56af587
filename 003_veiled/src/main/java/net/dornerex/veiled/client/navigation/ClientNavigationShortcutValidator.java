/*
 * Decides on the client whether a straight, level walk between two points can be used as a
 * shortcut. It samples foot positions along the segment and tests each one against the loaded
 * world. canWalk first applies cheap gates: height, length, the access snapshot and the movement
 * boundary. Each sample must then be in bounds, have a clear 0.6 by 1.8 body box (bodyClear) and
 * have a floor under the feet (supported). Doors and wooden trapdoors count as open, but the body
 * may only pass through them when they are graph portals that the access snapshot does not block.
 */
package net.dornerex.veiled.client.navigation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBlockPolicy;
import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBoundaryClearance;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class ClientNavigationShortcutValidator {

    private final ClientLevel level;
    private final CompiledMovementPlan boundary;
    /**
     * Maps each graph portal's packed block position to its index in graph.portals(), which is the
     * index the snapshot's blocked set uses; a repeated position keeps the last index.
     */
    private final Map<Long, Integer> portalIds = new HashMap<>();

    private final NavigationAccessSnapshot access;

    ClientNavigationShortcutValidator(ClientLevel level, NavigationGraph graph, NavigationAccessSnapshot access,
            CompiledMovementPlan boundary) {
        this.level = level;
        this.boundary = boundary;
        this.access = access;
        for (int index = 0; index < graph.portals().size(); index++) {
            portalIds.put(graph.portals().get(index).asLong(), index);
        }
    }

    boolean canWalk(Vec3 from, Vec3 to) {
        // Rejects a segment whose ends differ in height by more than 0.02 or whose squared length
        // exceeds 64 (8 blocks), and rejects every segment when the snapshot does not permit
        // navigation.
        if (Math.abs(from.y - to.y) > 0.02 || from.distanceToSqr(to) > 64.0 || !access.permitted()) {
            return false;
        }
        if (!NavigationBoundaryClearance.allows(boundary, from, List.of(to))) {
            return false;
        }
        // Samples every 0.25 blocks, including both ends: a 1.0-block segment gives steps = 4 and
        // five samples at t = 0, 0.25, 0.5, 0.75 and 1; a zero-length segment still gets steps =
        // 1.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.25));
        for (int step = 0; step <= steps; step++) {
            Vec3 feet = from.lerp(to, step / (double) steps);
            BlockPos position = BlockPos.containing(feet.x, feet.y, feet.z);
            if (level.isOutsideBuildHeight(position) || !level.getWorldBorder().isWithinBounds(position)
                    || !bodyClear(feet) || !supported(feet)) {
                return false;
            }
        }
        return true;
    }

    private boolean bodyClear(Vec3 feet) {
        // Player-sized box; the 1.0E-5 inset keeps a floor or ceiling that only touches the box
        // from counting as a collision.
        AABB body = new AABB(feet.x - 0.30, feet.y + 1.0E-5, feet.z - 0.30, feet.x + 0.30,
                feet.y + 1.80 - 1.0E-5, feet.z + 0.30);
        // Math.nextDown on the upper corner keeps a box that ends exactly on a block face from
        // pulling in the next block.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, body.minY, body.minZ),
                BlockPos.containing(Math.nextDown(body.maxX), Math.nextDown(body.maxY), Math.nextDown(body.maxZ)))) {
            // An unloaded chunk cannot be checked, so the sample fails.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            NavigationBlockPolicy.Kind kind = NavigationBlockPolicy.classify(level, pos, state);
            if (kind == NavigationBlockPolicy.Kind.AIR || kind == NavigationBlockPolicy.Kind.CARPET
                    || kind == NavigationBlockPolicy.Kind.LADDER) {
                continue;
            }
            if (kind == NavigationBlockPolicy.Kind.HAZARD) {
                return false;
            }
            if (kind == NavigationBlockPolicy.Kind.DOOR) {
                // A door blocks the body unless it is a known portal that is not listed as
                // blocked; such a door is then tested in its open state.
                Integer id = portalIds.get(pos.asLong());
                if (id == null || access.blockedPortals().contains(id)) {
                    return false;
                }
                state = state.setValue(DoorBlock.OPEN, true);
            }
            // Only wooden trapdoors are opened here; other trapdoors keep their current state and
            // collide as they are.
            if (kind == NavigationBlockPolicy.Kind.TRAPDOOR && state.is(BlockTags.WOODEN_TRAPDOORS)) {
                Integer id = portalIds.get(pos.asLong());
                if (id == null || access.blockedPortals().contains(id)) {
                    return false;
                }
                state = state.setValue(TrapDoorBlock.OPEN, true);
            }
            for (AABB local : state.getCollisionShape(level, pos, CollisionContext.empty()).toAabbs()) {
                if (local.move(pos).intersects(body)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean supported(Vec3 feet) {
        // Thin slab from 0.035 below the feet to just above them; a block supports the sample when
        // one of its collision boxes tops out within 0.035 of feet.y and overlaps this slab.
        AABB footprint = new AABB(feet.x - 0.30, feet.y - 0.035, feet.z - 0.30,
                feet.x + 0.30, feet.y + 1.0E-5, feet.z + 0.30);
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(footprint.minX, footprint.minY, footprint.minZ),
                BlockPos.containing(Math.nextDown(footprint.maxX), Math.nextDown(footprint.maxY),
                        Math.nextDown(footprint.maxZ)))) {
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            NavigationBlockPolicy.Kind kind = NavigationBlockPolicy.classify(level, pos, state);
            if (kind == NavigationBlockPolicy.Kind.HAZARD) {
                return false;
            }
            // Portal permission is not checked here, so any door or wooden trapdoor can act as
            // floor in its open shape.
            if (kind == NavigationBlockPolicy.Kind.DOOR) {
                state = state.setValue(DoorBlock.OPEN, true);
            }
            if (kind == NavigationBlockPolicy.Kind.TRAPDOOR && state.is(BlockTags.WOODEN_TRAPDOORS)) {
                state = state.setValue(TrapDoorBlock.OPEN, true);
            }
            if (kind == NavigationBlockPolicy.Kind.AIR || kind == NavigationBlockPolicy.Kind.CARPET
                    || kind == NavigationBlockPolicy.Kind.LADDER) {
                continue;
            }
            for (AABB local : state.getCollisionShape(level, pos, CollisionContext.empty()).toAabbs()) {
                AABB shape = local.move(pos);
                if (Math.abs(shape.maxY - feet.y) < 0.035 && shape.intersects(footprint)) {
                    return true;
                }
            }
        }
        return false;
    }
}
