/*
 * Draws one envelope at the given bounds in three layers. First comes the plain or highlighted
 * body, then the seal chosen by the letter's kind, centred near the top, then an optional unread
 * marker. The highlighted image carries a 2-pixel outline on each side, so it is drawn larger and
 * shifted up-left to keep the body aligned with the bounds.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/// Draws a letter envelope with its seal and an optional unread marker.
final class EnvelopeRenderer {
	static final int WIDTH = 96;
	static final int HEIGHT = 64;
	static final int SEAL_SIZE = 32;
	static final int SEAL_SOURCE_SIZE = 32;
	/**
	 * (96 - 32) / 2 = 32, which centres the 32-pixel seal on the 96-pixel body.
	 */
	static final int SEAL_X = (WIDTH - SEAL_SIZE) / 2;
	static final int SEAL_Y = 8;
	private static final Identifier NORMAL = Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/envelope.png");
	private static final Identifier HIGHLIGHTED = Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/highlighted_envelope.png");

	void extract(GuiGraphicsExtractor graphics, LetterModel model, UiRect bounds, boolean highlighted, boolean unread) {
		// When highlighted the drawn area is 100x68, offset by 2. The source image is declared at
		// half that size and stretched to fill it.
		int outline = highlighted ? 2 : 0, textureWidth = WIDTH + outline * 2, textureHeight = HEIGHT + outline * 2;
		graphics.blit(RenderPipelines.GUI_TEXTURED, highlighted ? HIGHLIGHTED : NORMAL, bounds.left() - outline,
			bounds.top() - outline, 0, 0, textureWidth, textureHeight, textureWidth / 2, textureHeight / 2,
			textureWidth / 2, textureHeight / 2, -1);
		graphics.blit(RenderPipelines.GUI_TEXTURED, model.kind().seal().texture(), bounds.left() + SEAL_X,
			bounds.top() + SEAL_Y, 0, 0, SEAL_SIZE, SEAL_SIZE, SEAL_SOURCE_SIZE, SEAL_SOURCE_SIZE, SEAL_SOURCE_SIZE,
			SEAL_SOURCE_SIZE, -1);
		if (unread) {
			// The marker is a 12x12 dark square with an 8x8 lighter square inset 2 pixels inside
			// it, 14 pixels in from the right edge.
			int x = bounds.right() - 14, y = bounds.top() + 6;
			graphics.fill(x - 2, y - 2, x + 10, y + 10, 0xff493321);
			graphics.fill(x, y, x + 8, y + 8, 0xffe7bd62);
		}
	}
}
