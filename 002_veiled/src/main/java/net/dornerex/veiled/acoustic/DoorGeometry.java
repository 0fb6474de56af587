/*
 * Finds which side of a block a door's collision plate occupies, and whether a closed door's plate
 * lies on a given horizontal axis. closesBoundaryAxis forces the door closed before asking
 * blockedFace, so the answer does not depend on whether the door is open.
 */
package net.dornerex.veiled.acoustic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Derives the acoustic boundary axis from Minecraft's actual door collision shape. */
public final class DoorGeometry {
    private DoorGeometry() {
    }

    public static boolean closesBoundaryAxis(BlockState state, Direction referenceFace) {
        if (!(state.getBlock() instanceof DoorBlock)) {
            return false;
        }
        if (!referenceFace.getAxis().isHorizontal()) {
            return false;
        }
        // Example: a closed plate on the west edge gives WEST, whose X axis matches a reference
        // face of EAST or WEST but not NORTH.
        BlockState closed = state.setValue(DoorBlock.OPEN, false);
        return blockedFace(closed).getAxis() == referenceFace.getAxis();
    }

    /** Returns the cardinal face of the block occupied by the door's collision plate. */
    public static Direction blockedFace(BlockState state) {
        VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            throw new IllegalArgumentException("Door has no collision plate");
        }
        AABB bounds = shape.bounds();
        // 0.1875 and 0.8125 are 3/16 and 13/16 of a block. X is tested before Z, so a shape thin
        // on both axes reports WEST or EAST.
        if (bounds.maxX <= 0.1875) {
            return Direction.WEST;
        }
        if (bounds.minX >= 0.8125) {
            return Direction.EAST;
        }
        if (bounds.maxZ <= 0.1875) {
            return Direction.NORTH;
        }
        if (bounds.minZ >= 0.8125) {
            return Direction.SOUTH;
        }
        throw new IllegalArgumentException("Door collision is not a boundary plate");
    }
}
