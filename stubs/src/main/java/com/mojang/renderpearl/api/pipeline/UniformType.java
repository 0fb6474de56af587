// Stand-in for Minecraft's renderpearl UniformType (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER
}
