/*
 * Draws a button, fixed at 20 pixels high, with the standard sprite for its state and a centered
 * 16-pixel icon whose texture can be swapped after construction.
 */
package net.dornerex.veiled.client.voice;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class VoiceIconButton extends Button {
    private Identifier texture;

    VoiceIconButton(int x, int y, int width, Component message, Identifier texture, OnPress action) {
        // The narration callback just returns the default narration.
        super(x, y, width, 20, message, action, supplier -> supplier.get());
        this.texture = texture;
    }

    void texture(Identifier texture) { this.texture = texture; }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Disabled takes precedence over hover or focus when picking the sprite.
        Identifier background = Identifier.withDefaultNamespace(!active
                ? "widget/button_disabled"
                : isHoveredOrFocused() ? "widget/button_highlighted" : "widget/button");
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, background, getX(), getY(), getWidth(), getHeight());

        int size = 16;
        // Centering example: width 20 gives a 2-pixel offset on each axis. Enabled icons use -1
        // (opaque white, untinted); disabled ones are tinted grey.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
                getX() + (getWidth() - size) / 2,
                getY() + (getHeight() - size) / 2,
                0f, 0f, size, size, size, size, size, size,
                active ? -1 : 0xff909090);
    }
}
