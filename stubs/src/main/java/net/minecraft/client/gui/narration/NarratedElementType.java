// Stand-in for the Minecraft client's NarratedElementType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
