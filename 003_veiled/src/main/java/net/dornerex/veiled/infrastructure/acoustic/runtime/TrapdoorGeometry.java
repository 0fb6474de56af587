/*
 * Maps a trapdoor state to the single face it blocks, and back. A closed trapdoor blocks DOWN in
 * the bottom half and UP in the top half, and an open one blocks the face opposite its FACING.
 * boundaryState is the inverse of blockedFace: the state it builds for a face blocks that same
 * face.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import net.dornerex.veiled.infrastructure.acoustic.geometry.FaceMask;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public final class TrapdoorGeometry {
    private TrapdoorGeometry() {}

    public static Direction blockedFace(BlockState state) {
        if (!(state.getBlock() instanceof TrapDoorBlock)) throw new IllegalArgumentException("Block is not a trapdoor");
        if (!state.getValue(TrapDoorBlock.OPEN)) {
            return state.getValue(TrapDoorBlock.HALF) == Half.BOTTOM ? Direction.DOWN : Direction.UP;
        }
        // An open trapdoor facing SOUTH blocks NORTH.
        return state.getValue(TrapDoorBlock.FACING).getOpposite();
    }

    /**
     * Waterlogged trapdoors carry sound as water, all others as air.
     */
    public static AcousticMedium medium(BlockState state) {
        return state.getValue(TrapDoorBlock.WATERLOGGED) ? AcousticMedium.WATER : AcousticMedium.AIR;
    }

    /**
     * For UP it yields a closed top-half trapdoor. For NORTH it yields an open trapdoor facing
     * SOUTH, which blockedFace turns back into NORTH.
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
