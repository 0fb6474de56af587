// Stand-in for the Minecraft client's Whence (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

/** Where a cursor seek counts from. */
public enum Whence {
    ABSOLUTE
}
