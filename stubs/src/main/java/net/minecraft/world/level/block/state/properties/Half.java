// Stand-in for Minecraft's Half (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state.properties;

/** Whether a trapdoor sits in the top or bottom half of its block. */
public enum Half {
    TOP, BOTTOM
}
