// Stand-in for Minecraft's FormattedCharSink (host game, not served by any registry); written from this mod's callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled characters one by one; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
