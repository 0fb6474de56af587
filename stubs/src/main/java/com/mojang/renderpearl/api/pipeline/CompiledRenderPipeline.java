// Stand-in for Minecraft's renderpearl CompiledRenderPipeline (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

/** A pipeline ready for drawing. */
public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
