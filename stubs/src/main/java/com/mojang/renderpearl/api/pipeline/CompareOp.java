// Stand-in for Minecraft's renderpearl CompareOp (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
