// Stand-in for Minecraft's FarmlandBlock (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Tilled soil. */
public class FarmlandBlock extends Block {
    public FarmlandBlock(Properties properties) {
        super(properties);
    }

    /** Something lands on this block after falling; the stand-in has no dirt to trample it into, so it stays. */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
    }
}
