/*
 * Draws an action button. It lays the vanilla button sprite chosen by the active and hover state
 * under the label. When there is progress, it also draws either a 16 px sprite or
 * "selected/maximum" text at the right edge. The label is truncated and centred in whatever width
 * the progress leaves. Disabled buttons use grey tints for text and sprites.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/// Vanilla-style button that renders an action label and its target progress.
final class ActionButton extends Button {
    private static final int PROGRESS_SIZE = 16;

    private final ActionButtonSpec spec;

    ActionButton(UiRect bounds, ActionButtonSpec spec, OnPress onPress) {
        super(bounds.left(), bounds.top(), bounds.width(), bounds.height(), spec.label(), onPress,
                narration -> spec.narration().copy());
        this.spec = spec;
        // Enablement comes only from the spec; the button itself never changes it.
        active = spec.enabled();
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        Identifier background = Identifier.withDefaultNamespace(!active ? "widget/button_disabled"
                : isHoveredOrFocused() ? "widget/button_highlighted" : "widget/button");
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, background, getX(), getY(), getWidth(), getHeight());
        var font = Minecraft.getInstance().font;
        var progress = spec.progress();
        // Progress width is 0 with no progress, 16 for a sprite, and otherwise the width of the
        // count text.
        var progressWidth = progress == null ? 0 : progress.sprite() != null
                ? PROGRESS_SIZE : font.width(progress.selected() + "/" + progress.maximum());
        // Without progress the label keeps the width minus 8. With progress it gives up
        // progressWidth + 14; for example, a 100 px button with a sprite leaves 70 px.
        var labelWidth = getWidth() - (progressWidth == 0 ? 8 : progressWidth + PROGRESS_SIZE - 2);
        // The width is clamped to zero, so a very narrow button draws an empty label instead of
        // failing on a negative width.
        var label = font.plainSubstrByWidth(getMessage().getString(), Math.max(0, labelWidth));
        // The label is centred inside its own area, which starts 4 px from the left edge, not
        // across the whole button.
        var labelX = getX() + 4 + (labelWidth - font.width(label)) / 2;
        graphics.text(font, label, labelX, getY() + (getHeight() - 9) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        if (progress != null) {
            // Progress is right-aligned 5 px in from the right edge.
            var progressX = getX() + getWidth() - progressWidth - 5;
            if (progress.sprite() != null) {
                var progressY = getY() + (getHeight() - PROGRESS_SIZE) / 2;
                // A darker copy drawn 1 px down and right under the main sprite serves as its
                // shadow.
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, progress.sprite(),
                        progressX + 1, progressY + 1, PROGRESS_SIZE, PROGRESS_SIZE,
                        active ? 0xFF3F3F3F : 0xFF282828);
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, progress.sprite(),
                        progressX, progressY, PROGRESS_SIZE, PROGRESS_SIZE,
                        active ? 0xFFFFFFFF : 0xFFA0A0A0);
            } else {
                var text = progress.selected() + "/" + progress.maximum();
                graphics.text(font, text, progressX, getY() + (getHeight() - 9) / 2,
                        active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
            }
        }
    }
}
