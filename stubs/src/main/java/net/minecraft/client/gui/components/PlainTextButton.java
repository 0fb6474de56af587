// Stand-in for the Minecraft client's PlainTextButton (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A button drawn as its text only, underlined while hovered or focused. */
public class PlainTextButton extends Button {
    private final Font font;

    public PlainTextButton(int x, int y, int width, int height, Component message, OnPress onPress, Font font) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.font = font;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Component text = isHoveredOrFocused() ? getMessage().copy().withStyle(ChatFormatting.UNDERLINE) : getMessage();
        graphics.text(font, text, getX(), getY(), 0xFFFFFFFF, true);
    }
}
