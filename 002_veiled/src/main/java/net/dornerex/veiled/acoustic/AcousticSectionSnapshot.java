package net.dornerex.veiled.acoustic;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/** Detached copy of one chunk section's block states. */
public final class AcousticSectionSnapshot {
    private final PalettedContainer<BlockState> states;

    public AcousticSectionSnapshot(PalettedContainer<BlockState> source) {
        // Copies so later changes to the live section are not seen by readers of this snapshot.
        this.states = source.copy();
    }

    /** Returns a state by global coordinates that lie inside the captured 16-cubed section. */
    public BlockState stateAt(int x, int y, int z) {
        // Masking keeps the low four bits, so x = -1 maps to local 15. A coordinate from another
        // section silently wraps into this one.
        return states.get(x & 15, y & 15, z & 15);
    }

    /** Enumerates every state with its local coordinates. */
    public void forEachState(SectionStateConsumer consumer) {
        // Visits y outermost and x innermost, so the consumer receives states in that order.
        for (var y = 0; y < 16; y++) {
            for (var z = 0; z < 16; z++) {
                for (var x = 0; x < 16; x++) {
                    consumer.accept(x, y, z, states.get(x, y, z));
                }
            }
        }
    }

    /** Receives local section coordinates and the state there. */
    @FunctionalInterface
    public interface SectionStateConsumer {
        void accept(int x, int y, int z, BlockState state);
    }
}
