// Stand-in for Minecraft's HoverEvent (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

/** What hovering over styled text shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
