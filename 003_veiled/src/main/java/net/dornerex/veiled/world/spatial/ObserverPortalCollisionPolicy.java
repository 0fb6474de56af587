/*
 * Decides, per entity, whether it may pass through a block shape at a given position.
 * isPassablePortal accepts doors, trapdoors, fence gates and blocks tagged observer_passable.
 * mayPhase grants passage while the entity sneaks, and keeps granting it for recorded positions
 * the entity still overlaps. Per-entity records live in one static weak map guarded by
 * synchronized methods, and clear drops an entity's record.
 */
package net.dornerex.veiled.world.spatial;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ObserverPortalCollisionPolicy {
    private ObserverPortalCollisionPolicy() {
    }

    public static final TagKey<Block> EXTRA_PASSABLE = TagKey.create(Registries.BLOCK, Veiled.id("observer_passable"));
    /**
     * Weak keys let an entity's record go once nothing else holds the entity.
     */
    private static final WeakHashMap<Entity, PhaseState> phases = new WeakHashMap<>();

    private static final class PhaseState {
        final Level level;
        final Map<BlockPos, VoxelShape> portals = new HashMap<>();
        /**
         * This is updated on every mayPhase call, so the two-block reset measures distance since
         * the previous call, not since the record was made.
         */
        Vec3 lastPosition;

        PhaseState(Entity entity) {
            this.level = entity.level();
            this.lastPosition = entity.position();
        }
    }

    public static boolean isPassablePortal(BlockState state) {
        return state.getBlock() instanceof DoorBlock
            || state.getBlock() instanceof TrapDoorBlock
            || state.getBlock() instanceof FenceGateBlock
            || state.is(EXTRA_PASSABLE);
    }

    public static synchronized boolean mayPhase(Entity entity, BlockPos pos, VoxelShape shape) {
        PhaseState state = phases.get(entity);
        // Start over when the entity changed level or moved more than two blocks since the last check
        if (state != null && (state.level != entity.level()
            || state.lastPosition.distanceToSqr(entity.position()) > 4.0D)) {
            phases.remove(entity);
            state = null;
        }

        if (state == null) {
            state = new PhaseState(entity);
            phases.put(entity, state);
        }

        state.lastPosition = entity.position();
        // AABB.intersects needs strict overlap, so inflating by 0.001 lets a box that only touches
        // a shape's face still count as overlapping.
        AABB bounds = entity.getBoundingBox().inflate(0.001D);
        // The stored shape for a known position is refreshed before pruning, so the overlap test
        // uses the current shape.
        if (state.portals.containsKey(pos)) {
            state.portals.put(pos.immutable(), shape);
        }
        // Forget portals the entity no longer overlaps
        state.portals.entrySet().removeIf(entry -> entry.getValue().toAabbs().stream()
            .noneMatch(box -> bounds.intersects(box.move(entry.getKey()))));

        // Sneaking records the position, so after sneaking stops the entity keeps passing it until
        // it no longer overlaps that shape, for example while standing in a doorway.
        if (entity.isShiftKeyDown()) {
            state.portals.put(pos.immutable(), shape);
            return true;
        }

        // Without sneaking, only positions recorded earlier and still overlapped pass, and any new
        // position returns false.
        return state.portals.containsKey(pos);
    }

    public static synchronized void clear(Entity entity) {
        phases.remove(entity);
    }
}
