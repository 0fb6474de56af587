// Stand-in for Minecraft's ClickEvent (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

/** What clicking styled text does. */
public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }
}
