// Stand-in for Minecraft's renderpearl GpuFormat (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api;

/** A texel format and its size in bytes. */
public enum GpuFormat {
    RGBA8_UNORM(4), D32_FLOAT(4);

    private final int blockSize;

    GpuFormat(int blockSize) {
        this.blockSize = blockSize;
    }

    public int blockSize() {
        return blockSize;
    }
}
