/*
 * Draws the current popup or splash from ClientUiState in the middle of the screen. While no
 * screen is open it also draws a line counting pending errors, with the key that opens them. draw
 * wraps and centres each line on its own dark box and returns where the next text may start.
 */
package net.dornerex.veiled.client.hud;

import java.util.List;

import net.dornerex.veiled.client.VeiledKeyMappings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Renders popups, splashes, and the pending-error indicator. It never owns the error screen.
 */
public final class VeiledNotificationRenderer {
    private VeiledNotificationRenderer() {
    }

    public static void render(GuiGraphicsExtractor graphics) {
        int y = graphics.guiHeight() / 2 - 40;
        switch (ClientUiState.currentNotice()) {
            // With no current notice nothing is drawn here, but the error indicator below is still
            // checked.
            case null -> {
            }
            case NoticeContent.Popup popup -> draw(graphics, popup.text(), y, 0xFFFF_FFFF);
            case NoticeContent.Splash splash -> {
                int bottom = draw(graphics, splash.title(), y, 0xFFFF_FFFF);
                // The subtitle starts 4 pixels below the last title line, or 4 below y itself if
                // the title is blank.
                draw(graphics, splash.subtitle(), bottom + 4, 0xFFDD_DDDD);
            }
        }
        if (ClientUiState.errorCount() > 0 && Minecraft.getInstance().gui.screen() == null) {
            draw(graphics, Component.translatable("hud.veiled.notification.pending", ClientUiState.errorCount())
                    .append(" ").append(VeiledKeyMappings.OPEN_ERRORS.getTranslatedKeyMessage()), 44, 0xFFFF_8888);
        }
    }

    private static int draw(GuiGraphicsExtractor graphics, Component text, int y, int color) {
        // Null or blank text draws nothing and returns y unchanged.
        if (text == null || text.getString().isBlank()) {
            return y;
        }
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(text,
                Math.max(1, Math.min(420, graphics.guiWidth() - 32)));
        for (FormattedCharSequence line : lines) {
            int x = (graphics.guiWidth() - font.width(line)) / 2;
            graphics.fill(x - 6, y - 3, x + font.width(line) + 6, y + font.lineHeight + 3, 0xC0000000);
            graphics.text(font, line, x, y, color, true);
            // Each line moves down by its height plus 3 pixels of spacing.
            y += font.lineHeight + 3;
        }
        return y;
    }
}
