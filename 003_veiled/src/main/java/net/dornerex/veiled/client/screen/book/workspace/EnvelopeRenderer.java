/*
 * Draws one envelope: the body texture, the letter's seal on top, and a small framed square near
 * the top-right corner when the letter is unread.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class EnvelopeRenderer {
    static final int WIDTH = 64;
    static final int HEIGHT = 48;
    static final int SEAL_SIZE = 32;
    static final int SEAL_SOURCE_SIZE = 32;
    static final int SEAL_X = 16;
    static final int SEAL_Y = 4;

    private static final Identifier NORMAL = Veiled.id(
            "textures/gui/sprites/ui/envelope.png");
    private static final Identifier HIGHLIGHTED = Veiled.id(
            "textures/gui/sprites/ui/highlighted_envelope.png");

    void extract(GuiGraphicsExtractor graphics, LetterModel model, UiRect bounds, boolean highlighted, boolean unread) {
        // When highlighted, the texture is drawn as 66x50 starting one pixel up and left, so its
        // extra border surrounds the 64x48 bounds.
        int outline = highlighted ? 1 : 0;
        int textureWidth = WIDTH + outline * 2;
        int textureHeight = HEIGHT + outline * 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                highlighted ? HIGHLIGHTED : NORMAL,
                bounds.left() - outline, bounds.top() - outline,
                0.0F, 0.0F, textureWidth, textureHeight,
                textureWidth, textureHeight, textureWidth, textureHeight, -1);
        // The 32-pixel seal is offset 16 pixels right and 4 down, which centres it horizontally on
        // the 64-wide body.
        graphics.blit(RenderPipelines.GUI_TEXTURED, model.sealTexture(),
                bounds.left() + SEAL_X, bounds.top() + SEAL_Y,
                0.0F, 0.0F, SEAL_SIZE, SEAL_SIZE, SEAL_SOURCE_SIZE, SEAL_SOURCE_SIZE, SEAL_SOURCE_SIZE, SEAL_SOURCE_SIZE, -1);
        if (unread) {
            // The 8-pixel inner square starts 14 pixels in from the right edge and 6 below the
            // top; the first fill draws a 2-pixel frame around it.
            int x = bounds.right() - 14;
            int y = bounds.top() + SEAL_Y + 2;
            graphics.fill(x - 2, y - 2, x + 10, y + 10, 0xFF493321);
            graphics.fill(x, y, x + 8, y + 8, 0xFFE7BD62);
        }
    }
}
