/*
 * A position paired with its medium; the position is stored immutable.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import net.minecraft.core.BlockPos;

public record AcousticLocation(BlockPos pos,AcousticMedium medium) {
    public AcousticLocation { pos=pos.immutable(); }
}
