// Stand-in for Minecraft's renderpearl ColorTargetState (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
