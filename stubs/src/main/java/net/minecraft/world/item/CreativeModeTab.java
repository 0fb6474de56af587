// Stand-in for Minecraft's CreativeModeTab (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.item;

/** A tab of the creative inventory. */
public class CreativeModeTab {
}
