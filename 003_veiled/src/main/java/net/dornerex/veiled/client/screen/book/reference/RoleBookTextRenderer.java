/*
 * Draws role-book text line by line and reports where the next block can start. drawWrapped splits
 * with the same Math.max(1, width) that RoleBookText.targetAt uses, so hit tests line up with what
 * is drawn.
 */
package net.dornerex.veiled.client.screen.book.reference;

import java.util.List;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// Region: formatted line drawing
public final class RoleBookTextRenderer {
    private RoleBookTextRenderer() {}

    public static int drawWrapped(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width) {
        return drawLines(graphics, font, font.split(text, Math.max(1, width)), x, y);
    }

    /**
     * Each line moves y down by one line height; the returned y lies just below the last line, or
     * equals the input for an empty list.
     */
    public static int drawLines(GuiGraphicsExtractor graphics, Font font, List<FormattedCharSequence> lines, int x, int y) {
        ActiveTextCollector collector = graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_ONLY);
        for (FormattedCharSequence line : lines) {
            collector.accept(x, y, line);
            y += font.lineHeight;
        }
        return y;
    }
}
