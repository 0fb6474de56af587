// Stand-in for Minecraft's renderpearl GpuSampler (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.textures;

/** How a texture is sampled. */
public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
