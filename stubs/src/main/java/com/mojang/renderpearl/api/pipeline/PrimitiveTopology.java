// Stand-in for Minecraft's renderpearl PrimitiveTopology (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    QUADS
}
