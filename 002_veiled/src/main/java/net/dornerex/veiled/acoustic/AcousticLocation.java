/*
 * Pairs a position with a medium; storing pos.immutable() keeps a mutable BlockPos passed in from
 * changing the record later.
 */
package net.dornerex.veiled.acoustic;

import net.minecraft.core.BlockPos;

public record AcousticLocation(BlockPos pos, AcousticMedium medium) {
    public AcousticLocation {
        pos = pos.immutable();
    }
}
