/*
 * Finds which block face a door panel covers by measuring the door's collision box on its own at
 * the origin. Helpers give the face when closed, the face in the current state, the opposite free
 * side, or the whole panel bounds. Door checks throw IllegalArgumentException for non-doors and
 * for shapes that are not a thin boundary plate, except closesBoundaryAxis, which returns false
 * for non-doors and vertical reference faces.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DoorGeometry {
    private DoorGeometry() {}

    public record PanelGeometry(Direction face, AABB bounds) {}

    public static Direction closedPanelFace(BlockState state) {
        requireDoor(state);
        // The closed face comes from a copy with OPEN forced to false; the caller's state is
        // unchanged because BlockState values are immutable.
        return blockedFace(state.setValue(DoorBlock.OPEN, false));
    }

    public static Direction currentPanelFace(BlockState state) {
        requireDoor(state);
        return blockedFace(state);
    }

    public static Direction freeSpaceFace(BlockState state) {
        return closedPanelFace(state).getOpposite();
    }

    public static PanelGeometry panelGeometry(BlockState state, boolean closed) {
        requireDoor(state);
        var measured = closed ? state.setValue(DoorBlock.OPEN, false) : state;
        // Measuring against an empty getter at BlockPos.ZERO gives block-local bounds from 0 to 1,
        // so the result never depends on neighbouring blocks.
        VoxelShape shape = measured.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) throw new IllegalArgumentException("Door has no collision geometry");
        return new PanelGeometry(blockedFace(measured), shape.bounds());
    }

    private static void requireDoor(BlockState state) {
        if (!(state.getBlock() instanceof DoorBlock)) throw new IllegalArgumentException("Not a door");
    }

    /**
     * Compares axes, not faces: a door closing on NORTH against a SOUTH reference shares the Z
     * axis and returns true.
     */
    public static boolean closesBoundaryAxis(BlockState state, Direction referenceFace) {
        if (!(state.getBlock() instanceof DoorBlock)) return false;
        if (!referenceFace.getAxis().isHorizontal()) return false;
        var closed = state.setValue(DoorBlock.OPEN, false);
        return blockedFace(closed).getAxis() == referenceFace.getAxis();
    }

    // The door's 3/16 thick collision plate tells which block face it covers.
    public static Direction blockedFace(BlockState state) {
        // The box is tested in the order WEST, EAST, NORTH, SOUTH, and the first match wins; for
        // example, bounds with maxX 3/16 give WEST, while a full cube matches none and throws.
        VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) throw new IllegalArgumentException("Door has no collision plate");
        AABB bounds = shape.bounds();
        if (bounds.maxX <= 3.0 / 16.0) return Direction.WEST;
        if (bounds.minX >= 13.0 / 16.0) return Direction.EAST;
        if (bounds.maxZ <= 3.0 / 16.0) return Direction.NORTH;
        if (bounds.minZ >= 13.0 / 16.0) return Direction.SOUTH;
        throw new IllegalArgumentException("Door collision is not a boundary plate");
    }
}
