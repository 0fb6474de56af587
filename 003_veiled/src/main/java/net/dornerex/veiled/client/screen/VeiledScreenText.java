/*
 * Holds a static helper that draws a screen title centred across a given width.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class VeiledScreenText {
    private VeiledScreenText() {}

    /**
     * Integer halves centre the text: a 100px title on a 400px screen starts at x 200 - 50 = 150.
     */
    public static void title(GuiGraphicsExtractor graphics, Font font, Component title, int width) {
        // White title with shadow, centred horizontally at y 12.
        graphics.text(font, title, width / 2 - font.width(title) / 2, 12, 0xFFFFFFFF, true);
    }
}
