// Stand-in for Minecraft's DoubleBlockHalf (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state.properties;

/** Which block of a two-block-tall block this is. */
public enum DoubleBlockHalf {
    UPPER, LOWER
}
