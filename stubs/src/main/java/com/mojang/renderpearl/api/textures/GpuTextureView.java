// Stand-in for Minecraft's renderpearl GpuTextureView (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.textures;

/** A view of a texture for sampling. */
public record GpuTextureView(GpuTexture texture) implements AutoCloseable {
    @Override
    public void close() {
    }
}
