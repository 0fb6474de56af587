// Stand-in for the Minecraft client's Overlay (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

/** Something drawn over everything, such as the loading overlay. */
public abstract class Overlay {
}
