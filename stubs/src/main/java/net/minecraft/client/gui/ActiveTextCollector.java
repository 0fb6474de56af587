// Stand-in for the Minecraft client's ActiveTextCollector (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;

/** Receives lines of text placed on the screen. */
public interface ActiveTextCollector {
    void accept(int x, int y, FormattedCharSequence text);
}
