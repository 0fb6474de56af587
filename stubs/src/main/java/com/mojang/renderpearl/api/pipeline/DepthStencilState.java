// Stand-in for Minecraft's renderpearl DepthStencilState (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
