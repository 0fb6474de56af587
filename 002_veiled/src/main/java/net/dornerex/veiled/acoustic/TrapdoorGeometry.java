/*
 * Maps a trapdoor state to the one face it blocks, and maps a face back to a state that blocks it.
 * A closed trapdoor blocks DOWN or UP according to its half. An open one blocks the face opposite
 * its facing. boundaryState reverses that mapping, so boundaryState(s, blockedFace(s)) blocks the
 * same face as s. The medium depends only on waterlogging.
 */
package net.dornerex.veiled.acoustic;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public final class TrapdoorGeometry {
    private TrapdoorGeometry() {
    }

    /**
     * Throws IllegalArgumentException for any non-trapdoor block. For example, an open trapdoor
     * facing NORTH reports SOUTH, and a closed top-half trapdoor reports UP.
     */
    public static Direction blockedFace(BlockState state) {
        if (!(state.getBlock() instanceof TrapDoorBlock)) {
            throw new IllegalArgumentException("Block is not a trapdoor");
        }
        if (!state.getValue(TrapDoorBlock.OPEN)) {
            return state.getValue(TrapDoorBlock.HALF) == Half.BOTTOM ? Direction.DOWN : Direction.UP;
        }
        return state.getValue(TrapDoorBlock.FACING).getOpposite();
    }

    public static AcousticMedium medium(BlockState state) {
        return state.getValue(TrapDoorBlock.WATERLOGGED) ? AcousticMedium.WATER : AcousticMedium.AIR;
    }

    /**
     * Only OPEN and HALF, or OPEN and FACING, are changed, so every other property such as
     * waterlogging is kept from the given state.
     */
    public static BlockState boundaryState(BlockState state, Direction face) {
        if (face.getAxis().isVertical()) {
            return state.setValue(TrapDoorBlock.OPEN, false)
                .setValue(TrapDoorBlock.HALF, face == Direction.UP ? Half.TOP : Half.BOTTOM);
        }
        return state.setValue(TrapDoorBlock.OPEN, true)
            .setValue(TrapDoorBlock.FACING, face.getOpposite());
    }

    public static FaceMask blockedFaces(BlockState state) {
        return FaceMask.blocking(blockedFace(state));
    }
}
