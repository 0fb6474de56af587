/*
 * Lets sneaking entities pass through doors, trapdoors and fence gates, and keeps them passing
 * while they still overlap one. mayPhase records each portal the entity entered while sneaking in
 * a per-entity PhaseState and answers later collision checks at that position. clear drops the
 * state. Both methods are synchronized on the class because the map is shared.
 */
package net.dornerex.veiled.server;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ObserverPortalCollisionPolicy {
  private ObserverPortalCollisionPolicy() {}

  /**
   * Weak keys let state for entities no longer referenced elsewhere be collected.
   */
  private static final WeakHashMap<Entity, PhaseState> phases = new WeakHashMap<>();

  private static final class PhaseState {
    final Level level;
    final Map<BlockPos, VoxelShape> portals = new HashMap<>();
    Vec3 lastPosition;

    PhaseState(Entity entity) {
      level = entity.level();
      lastPosition = entity.position();
    }
  }

  public static boolean isPassablePortal(BlockState state) {
    return state.getBlock() instanceof DoorBlock
        || state.getBlock() instanceof TrapDoorBlock
        || state.getBlock() instanceof FenceGateBlock;
  }

  /**
   * Returns true while sneaking. Otherwise it returns true only if pos is a recorded portal whose
   * shape still intersects the entity's box.
   */
  public static synchronized boolean mayPhase(Entity entity, BlockPos pos, VoxelShape shape) {
    var state = phases.get(entity);
    // Tracking restarts after a level change or a jump of more than two blocks.
    if (state != null
        && (state.level != entity.level()
            || state.lastPosition.distanceToSqr(entity.position()) > 4.0)) {
      phases.remove(entity);
      state = null;
    }
    if (state == null) {
      state = new PhaseState(entity);
      phases.put(entity, state);
    }
    state.lastPosition = entity.position();
    AABB bounds = entity.getBoundingBox().inflate(0.001);
    // Refreshes the stored shape of a known portal to the current one, for example after a door
    // swings.
    if (state.portals.containsKey(pos)) {
      state.portals.put(pos.immutable(), shape);
    }
    // Portals whose shape no longer touches the entity's box, inflated by 0.001, are forgotten.
    // Stepping clear of a door therefore ends phasing through it once shift is released.
    state.portals.entrySet().removeIf(entry -> entry.getValue().toAabbs().stream()
        .noneMatch(box -> bounds.intersects(box.move(entry.getKey()))));
    if (entity.isShiftKeyDown()) {
      state.portals.put(pos.immutable(), shape);
      return true;
    }
    return state.portals.containsKey(pos);
  }

  public static synchronized void clear(Entity entity) {
    phases.remove(entity);
  }
}
