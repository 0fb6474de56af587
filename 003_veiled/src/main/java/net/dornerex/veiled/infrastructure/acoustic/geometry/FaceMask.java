/*
 * Holds a six-bit set, one bit per Direction, indexed by get3DDataValue; the constructor rejects
 * higher bits.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import net.minecraft.core.Direction;

/** Stores one immutable bit for every Minecraft face direction. */
public record FaceMask(int bits) {
    /**
     * Six directions give (1 << 6) - 1 = 63.
     */
    private static final int ALL_BITS = (1 << Direction.values().length) - 1;
    public static final FaceMask NONE = new FaceMask(0);
    public static final FaceMask ALL = new FaceMask(ALL_BITS);

    public FaceMask {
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
