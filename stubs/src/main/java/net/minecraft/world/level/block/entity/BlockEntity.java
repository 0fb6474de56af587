// Stand-in for Minecraft's BlockEntity (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Extra data kept for one block position. */
public class BlockEntity {
    private final BlockPos pos;
    private Level level;

    public BlockEntity(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
    }

    public Level getLevel() { return level; }
    public BlockPos getBlockPos() { return pos; }

    /** Marks the data as changed, so the level saves it; the stand-in level keeps everything in memory. */
    public void setChanged() {
    }
}
