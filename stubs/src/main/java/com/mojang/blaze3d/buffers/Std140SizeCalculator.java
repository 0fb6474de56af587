// Stand-in for Minecraft's blaze3d Std140SizeCalculator (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.buffers;

/** Adds up the size of a std140 uniform block. */
public class Std140SizeCalculator {
    private int size;

    public Std140SizeCalculator putVec4() {
        size = (size + 15) / 16 * 16 + 16;
        return this;
    }

    public int get() {
        return size;
    }
}
