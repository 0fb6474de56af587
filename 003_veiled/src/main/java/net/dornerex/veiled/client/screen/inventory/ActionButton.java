/*
 * A vanilla Button that draws itself from an ActionButtonSpec. It draws a standard button sprite
 * picked by state and a centred label trimmed to fit. When the spec carries progress, it also
 * draws either a shadowed 16-pixel icon or a selected/maximum count at the right edge. The enabled
 * flag and the narration come from the spec at construction.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class ActionButton extends Button {
	private static final int PROGRESS_SIZE = 16;
	private final ActionButtonSpec spec;

	ActionButton(UiRect bounds, ActionButtonSpec spec, OnPress onPress) {
		// Narration always comes from the spec, so it includes any progress description after the
		// label.
		super(bounds.left(), bounds.top(), bounds.width(), bounds.height(), spec.label(), onPress, supplier -> spec.narration().copy());
		this.spec = spec;
		this.active = spec.enabled();
	}

	@Override
	public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Being disabled outranks hover or focus when the sprite is picked.
		Identifier sprite = Identifier.withDefaultNamespace(
			!this.active ? "widget/button_disabled" : this.isHoveredOrFocused() ? "widget/button_highlighted" : "widget/button");
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, this.getX(), this.getY(), this.getWidth(), this.getHeight());
		Font font = Minecraft.getInstance().font;
		var progress = spec.progress();
		// Space reserved on the right: none without progress, the text width of a count such as
		// "2/3", or 16 pixels for an icon.
		int iconWidth = progress == null ? 0 : progress.sprite() == null ? font.width(progress.selected() + "/" + progress.maximum()) : PROGRESS_SIZE;
		// The label area is the width minus 8 pixels of margin, or minus the icon plus 14 pixels.
		// A 100-wide button with an icon leaves 70 pixels, and the icon starts at x+79.
		int labelWidth = this.getWidth() - (iconWidth == 0 ? 8 : iconWidth + 14);
		// Clamped at zero so a very narrow button trims the label to nothing instead of getting a
		// negative width.
		String label = font.plainSubstrByWidth(this.getMessage().getString(), Math.max(0, labelWidth));
		// The label is centred in its area, which starts 4 pixels in, and centred vertically as
		// 9-pixel-tall text. Grey text marks a disabled button.
		graphics.text(
			font,
			label,
			this.getX() + 4 + (labelWidth - font.width(label)) / 2,
			this.getY() + (this.getHeight() - 9) / 2,
			this.active ? 0xFFFFFFFF : 0xFFA0A0A0,
			true);
		if (progress != null) {
			int x = this.getX() + this.getWidth() - iconWidth - 5;
			if (progress.sprite() != null) {
				int y = this.getY() + (this.getHeight() - PROGRESS_SIZE) / 2;
				// The icon is drawn first one pixel down and right in a dark tint as a shadow,
				// then in full colour on top.
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED, progress.sprite(), x + 1, y + 1, PROGRESS_SIZE, PROGRESS_SIZE, this.active ? 0xFF3F3F3F : 0xFF282828);
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED, progress.sprite(), x, y, PROGRESS_SIZE, PROGRESS_SIZE, this.active ? 0xFFFFFFFF : 0xFFA0A0A0);
			} else {
				String text = progress.selected() + "/" + progress.maximum();
				graphics.text(font, text, x, this.getY() + (this.getHeight() - 9) / 2, this.active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
			}
		}
	}
}
