// Stand-in for the Minecraft client's MouseButtonInfo (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.input;

/** Which mouse button, with the held modifier keys. */
public record MouseButtonInfo(int button, int modifiers) {
}
