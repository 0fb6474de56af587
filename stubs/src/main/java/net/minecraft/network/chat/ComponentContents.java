// Stand-in for Minecraft's ComponentContents (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

/** What a component itself shows, before its siblings. */
public interface ComponentContents {
    /** The text these contents stand for, resolved now. */
    String text();

    /** Contents that are fixed text. */
    record Literal(String text) implements ComponentContents {
    }
}
