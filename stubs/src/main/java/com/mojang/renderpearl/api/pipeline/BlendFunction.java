// Stand-in for Minecraft's renderpearl BlendFunction (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

/** How a colour is blended over what is already there. */
public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}
