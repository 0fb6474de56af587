/*
 * Draws wrapped text one line at a time, moving down by the font's line height each time. It
 * returns the y just below the last line, so callers can stack blocks one under another.
 * drawWrapped wraps to the width, clamped to at least 1, and hands the result to drawLines.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Wrapped text renderer for the role book.
 */
final class RoleBookTextRenderer {

    private RoleBookTextRenderer() {
    }

    static int drawWrapped(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width) {
        return drawLines(graphics, font, font.split(text, Math.max(1, width)), x, y);
    }

    /**
     * For an empty list nothing is drawn and y comes back unchanged.
     */
    static int drawLines(GuiGraphicsExtractor graphics, Font font, List<FormattedCharSequence> lines, int x, int y) {
        ActiveTextCollector collector = graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_ONLY);
        for (FormattedCharSequence line : lines) {
            collector.accept(x, y, line);
            y += font.lineHeight;
        }
        return y;
    }
}
