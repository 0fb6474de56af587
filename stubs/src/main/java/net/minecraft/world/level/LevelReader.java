// Stand-in for Minecraft's LevelReader (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block access with the collision queries movement needs. */
public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    /** The block collision shapes, placed in the world, that touch the box. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.0E-7, box.minY - 1.0E-7, box.minZ - 1.0E-7),
                BlockPos.containing(box.maxX + 1.0E-7, box.maxY + 1.0E-7, box.maxZ + 1.0E-7))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
            if (shape.isEmpty()) continue;
            VoxelShape placed = shape.move(pos.getX(), pos.getY(), pos.getZ());
            if (placed.toAabbs().stream().anyMatch(box::intersects)) shapes.add(placed);
        }
        return shapes;
    }

    /** Whether no block shape overlaps the entity's body. */
    default boolean noCollision(Entity entity) {
        return !getBlockCollisions(entity, entity.getBoundingBox()).iterator().hasNext();
    }

    /** Whether no block shape overlaps the box. */
    default boolean noCollision(AABB box) {
        return !getBlockCollisions(null, box).iterator().hasNext();
    }
}
