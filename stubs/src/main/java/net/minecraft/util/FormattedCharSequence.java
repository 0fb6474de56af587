// Stand-in for Minecraft's FormattedCharSequence (host game, not served by any registry); written from this mod's callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled characters in display order, handed to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codePoint, Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }
}
