package net.dornerex.veiled.infrastructure.acoustic.compilation;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Immutable palette/data snapshot of one chunk section.
 *
 * <p>The wrapped palette container is a defensive copy and is never mutated after publication.
 */
public final class AcousticSectionSnapshot {
    private final PalettedContainer<BlockState> states;

    public AcousticSectionSnapshot(PalettedContainer<BlockState> source) {
        // Copying here keeps later writes to the live section out of the snapshot.
        states = source.copy();
    }

    /**
     * Returns the immutable state for chunk-local coordinates.
     *
     * @param x coordinate within the 16-block section
     * @param y coordinate within the 16-block section
     * @param z coordinate within the 16-block section
     * @return immutable state captured from the live section
     */
    public BlockState stateAt(int x, int y, int z) {
        // Masking wraps any coordinate into the section, so world coordinates work directly: 35
        // reads local 3, and -1 reads local 15.
        return states.get(x & 15, y & 15, z & 15);
    }

    /** Visits all 4096 palette entries with their chunk-local coordinates. */
    public void forEachState(SectionStateConsumer consumer) {
        // Visits y outermost and x innermost, 16 × 16 × 16 = 4096 calls.
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    consumer.accept(x, y, z, states.get(x, y, z));
    }

    @FunctionalInterface
    public interface SectionStateConsumer {
        void accept(int localX, int localY, int localZ, BlockState state);
    }
}
