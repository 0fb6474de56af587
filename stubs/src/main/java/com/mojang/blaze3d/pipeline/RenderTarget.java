// Stand-in for Minecraft's blaze3d RenderTarget (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** A colour texture (and optional depth texture) that frames are drawn into. */
public abstract class RenderTarget {
    private final String label;
    private final GpuFormat colorFormat;
    private final GpuFormat depthFormat;
    public int width;
    public int height;
    private GpuTexture colorTexture;
    private GpuTexture depthTexture;

    protected RenderTarget(String label, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        colorTexture = RenderSystem.getDevice().createTexture(() -> label + " / Color", 15, colorFormat, width, height, 1, 1);
        if (depthFormat != null) depthTexture = RenderSystem.getDevice().createTexture(() -> label + " / Depth", 15, depthFormat, width, height, 1, 1);
    }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = null;
        depthTexture = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }
}
