// Stand-in for Minecraft's EmptyBlockGetter (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A world of air. */
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    @Override public FluidState getFluidState(BlockPos pos) { return FluidState.EMPTY; }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    @Override public int getMinY() { return 0; }
    @Override public int getHeight() { return 0; }
}
