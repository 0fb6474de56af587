// Stand-in for Minecraft's BlockGetter (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Read access to block states within a height range. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }

    /** Walks the blocks along the ray and returns the first shape it hits, or a miss at its end. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 1.0E-7) {
            return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        }
        // Samples eight points per block of ray length, unlike Minecraft, which walks every block
        // the ray crosses, so a block the ray only grazes at an edge or corner can be skipped.
        int steps = (int) Math.ceil(length * 8);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            VoxelShape shape = context.getBlockShape(state, this, pos);
            // Any fluid stops the ray, whether the mode is SOURCE_ONLY or ANY, and the hit is the
            // sample point facing up, unlike Minecraft, which clips against the fluid's shape.
            boolean fluidStops = context.fluid() != ClipContext.Fluid.NONE && !getFluidState(pos).isEmpty();
            for (AABB box : shape.toAabbs()) {
                Vec3 hit = intersect(box.move(pos), from, to);
                if (hit != null) return new BlockHitResult(hit, face(box.move(pos), hit), pos, false);
            }
            if (fluidStops) return new BlockHitResult(point, Direction.UP, pos, false);
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /** The entry point of the segment into the box, or null. */
    private static Vec3 intersect(AABB box, Vec3 from, Vec3 to) {
        double t0 = 0, t1 = 1;
        double[] start = {from.x, from.y, from.z};
        double[] dir = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(dir[axis]) < 1.0E-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return null;
                continue;
            }
            double a = (min[axis] - start[axis]) / dir[axis];
            double b = (max[axis] - start[axis]) / dir[axis];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) return null;
        }
        return new Vec3(from.x + dir[0] * t0, from.y + dir[1] * t0, from.z + dir[2] * t0);
    }

    private static Direction face(AABB box, Vec3 hit) {
        double e = 1.0E-7;
        if (Math.abs(hit.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(hit.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(hit.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(hit.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(hit.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
