// Stand-in for Minecraft's LevelChunk (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of a level, as sections from the bottom of the level up. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = level.getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Writes the state and returns the one it replaced, or null if nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = level.getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        BlockState previous = sections[index].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        return previous == state ? null : previous;
    }
}
