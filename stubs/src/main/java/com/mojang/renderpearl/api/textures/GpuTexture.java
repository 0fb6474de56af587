// Stand-in for Minecraft's renderpearl GpuTexture (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A texture's label, format and size; it holds no pixels. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    @Override
    public void close() {
    }
}
