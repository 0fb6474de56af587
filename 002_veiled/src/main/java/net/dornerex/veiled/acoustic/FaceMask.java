/*
 * Stores one bit per Direction at its 3D data value, so a face is blocked exactly when its bit is
 * set.
 */
package net.dornerex.veiled.acoustic;

import net.minecraft.core.Direction;

/** Compact set of blocked axis-neighbors for one acoustic cell. */
public record FaceMask(int bits) {
    private static final int ALL_BITS = (1 << Direction.values().length) - 1;
    public static final FaceMask NONE = new FaceMask(0);
    public static final FaceMask ALL = new FaceMask(ALL_BITS);

    public FaceMask {
        // Bits above the last direction are rejected, which keeps ALL the only fully blocked value
        // that callers compare with equals.
        if ((bits & ~ALL_BITS) != 0) {
            throw new IllegalArgumentException("Invalid face mask");
        }
    }

    public static FaceMask blocking(Direction direction) {
        return new FaceMask(1 << direction.get3DDataValue());
    }

    public boolean blocks(Direction direction) {
        return (bits & (1 << direction.get3DDataValue())) != 0;
    }
}
