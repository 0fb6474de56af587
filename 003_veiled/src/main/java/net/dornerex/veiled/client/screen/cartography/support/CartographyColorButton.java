/*
 * A 20-pixel-high button that draws its label beside a filled color swatch and the color's hex
 * code, and shows the same text as a tooltip. Pressing it runs the supplied action.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class CartographyColorButton extends Button {
    private final int color;

    public CartographyColorButton(int x, int y, int width, int color, Component label, Runnable onPress) {
        super(
                x,
                y,
                width,
                20,
                label,
                b -> onPress.run(),
                Button.DEFAULT_NARRATION
        );
        // Setting the alpha byte to full makes the swatch always draw opaque. For example,
        // 0x3366CC becomes 0xFF3366CC. The hex text masks back to the low 24 bits, so the alpha
        // never appears in it.
        this.color = color | 0xFF000000;
        setTooltip(Tooltip.create(label.copy().append(" #%06X".formatted(color & 0xFFFFFF))));
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        int x = getX(), y = getY();
        graphics.fill(x, y, x + width, y + height, isHoveredOrFocused() ? 0xFF3A4038 : 0xFF252D27);
        if (isHoveredOrFocused()) graphics.outline(x, y, width, height, 0xFFDCCDA7);
        graphics.fill(x + 4, y + 4, x + 20, y + 16, color);
        graphics.outline(x + 3, y + 3, 18, 14, 0xFFDCCDA7);
        Font font = Minecraft.getInstance().font;
        // The text starts 26 px in, so the available width is width minus 30, clamped at zero.
        // Text that does not fit is cut at that width.
        String text = font.plainSubstrByWidth(getMessage().getString() + " #%06X".formatted(color & 0xFFFFFF), Math.max(0, width - 30));
        graphics.text(font, text, x + 26, y + 6, 0xFFE0E0E0, false);
    }
}
