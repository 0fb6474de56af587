/*
 * Draws a resizable book frame from 16-pixel patches of one 48-pixel sprite sheet. The page
 * background is tiled over the interior first, then the borders, corners, spine and ornaments are
 * drawn over it, so the later patches cover the page edges. Every tile is clipped with a scissor,
 * so a partial tile at the end of a row or column never spills past its area. Page tiles get
 * random quarter-turn rotations from a seed that is fixed for each renderer instance, so the
 * pattern holds steady from frame to frame but differs between instances.
 */
package net.dornerex.veiled.client.screen;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class RoleBookRenderer {

    /**
     * Every patch is this size in both screen pixels and texels, so the 48-texel sheet holds a
     * three by three grid of patches.
     */
    static final int PATCH_SIZE = 16;
    private static final int TEXTURE_SIZE = 48;
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/spritesheets/role_book.png");

    /**
     * Drawn once per instance; tileArea builds a fresh Random from it on every call, so each frame
     * replays the same rotation sequence.
     */
    private final long pageRotationSeed = new Random().nextLong();

    void extract(GuiGraphicsExtractor graphics, UiRect book) {
        // The frame needs more than two patches each way to leave any interior; at a width of 32
        // the inner left and right meet, and nothing is drawn.
        if (book.width() <= PATCH_SIZE * 2 || book.height() <= PATCH_SIZE * 2) {
            return;
        }
        int left = book.left(), top = book.top(), right = book.right(), bottom = book.bottom();
        int innerLeft = left + PATCH_SIZE, innerRight = right - PATCH_SIZE;
        int innerTop = top + PATCH_SIZE, innerBottom = bottom - PATCH_SIZE;
        // Centers one patch on the midpoint, e.g. left 0 and width 100 give 50 - 8 = 42; centerY
        // does the same vertically, giving top + 42 for a height of 100.
        int spineX = left + book.width() / 2 - PATCH_SIZE / 2;
        int centerY = top + (book.height() - PATCH_SIZE) / 2;
        // The page must come first because every later patch overlaps its edges.
        tileArea(graphics, RoleBookPatch.PAGE, innerLeft, innerTop, innerRight, innerBottom);
        // The bottom border reuses the top border patch mirrored vertically, and the right border
        // below reuses the left one mirrored horizontally.
        tileHorizontal(graphics, RoleBookPatch.UPPER_BORDER, innerLeft, top, innerRight - innerLeft, false);
        tileHorizontal(graphics, RoleBookPatch.UPPER_BORDER, innerLeft, bottom - PATCH_SIZE, innerRight - innerLeft, true);
        tileVertical(graphics, RoleBookPatch.LEFT_BORDER, left, innerTop, innerBottom - innerTop, false);
        tileVertical(graphics, RoleBookPatch.LEFT_BORDER, right - PATCH_SIZE, innerTop, innerBottom - innerTop, true);
        // A single corner patch, mirrored on one or both axes, supplies all four corners.
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, left, top, false, false);
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, right - PATCH_SIZE, top, true, false);
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, left, bottom - PATCH_SIZE, false, true);
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, right - PATCH_SIZE, bottom - PATCH_SIZE, true, true);
        tileVertical(graphics, RoleBookPatch.CENTER_BORDER, spineX, innerTop, innerBottom - innerTop, false);
        drawPatch(graphics, RoleBookPatch.UPPER_CENTER, spineX, top, false, false);
        drawPatch(graphics, RoleBookPatch.UPPER_CENTER, spineX, bottom - PATCH_SIZE, false, true);
        drawPatch(graphics, RoleBookPatch.LEFT_BORDER_CENTER, left, centerY, false, false);
        drawPatch(graphics, RoleBookPatch.RIGHT_BORDER_CENTER, right - PATCH_SIZE, centerY, false, false);
        // Ornament centers sit at 20, 25, 75 and 80 percent of the height. For a height of 100 the
        // tops are 12, 17, 67 and 72, so neighbours overlap.
        int[] spineOrnamentY = {
                top + Math.round(book.height() * 0.20F) - PATCH_SIZE / 2,
                top + Math.round(book.height() * 0.25F) - PATCH_SIZE / 2,
                top + Math.round(book.height() * 0.75F) - PATCH_SIZE / 2,
                top + Math.round(book.height() * 0.80F) - PATCH_SIZE / 2,
        };
        // If any two adjacent ornaments are closer than one patch, the outer pair (indices 0 and
        // 3) is skipped and only the 25 and 75 percent ones are drawn. The 5 percent gap stays
        // below 16 until the height reaches about 320; at 400 the tops are 72, 92, 292, 312, and
        // all four are drawn.
        boolean overlap = false;
        for (int i = 1; i < spineOrnamentY.length; i++) {
            if (spineOrnamentY[i] - spineOrnamentY[i - 1] < PATCH_SIZE) {
                overlap = true;
                break;
            }
        }
        for (int i = 0; i < spineOrnamentY.length; i++) {
            if (!overlap || (i != 0 && i != 3)) {
                drawPatch(graphics, RoleBookPatch.CENTER_ELEMENT, spineX, spineOrnamentY[i], false, false);
            }
        }
    }

    /**
     * To mirror an axis, u or v moves to the patch's far edge and the source size goes negative,
     * so the texture is read backwards across the same 16-texel cell.
     */
    private static void drawPatch(GuiGraphicsExtractor graphics, RoleBookPatch patch, int x, int y, boolean flipX, boolean flipY) {
        int u = patch.u() + (flipX ? PATCH_SIZE : 0), v = patch.v() + (flipY ? PATCH_SIZE : 0);
        int sourceWidth = flipX ? -PATCH_SIZE : PATCH_SIZE, sourceHeight = flipY ? -PATCH_SIZE : PATCH_SIZE;
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, u, v, PATCH_SIZE, PATCH_SIZE, sourceWidth, sourceHeight, TEXTURE_SIZE, TEXTURE_SIZE, -1);
    }

    /**
     * Steps one patch at a time and clips the last step to the remaining width, e.g. a width of 40
     * draws tiles at 0, 16 and 32 that show 16, 16 and 8 pixels. Each scissor is disabled right
     * after its own draw, keeping enable and disable paired.
     */
    private static void tileHorizontal(GuiGraphicsExtractor graphics, RoleBookPatch patch, int x, int y, int width, boolean flipY) {
        for (int offset = 0; offset < width; offset += PATCH_SIZE) {
            int visibleWidth = Math.min(PATCH_SIZE, width - offset), tileX = x + offset;
            graphics.enableScissor(tileX, y, tileX + visibleWidth, y + PATCH_SIZE);
            drawPatch(graphics, patch, tileX, y, false, flipY);
            graphics.disableScissor();
        }
    }

    /**
     * Vertical twin of tileHorizontal; the final tile is clipped to the remaining height, and the
     * flag mirrors across x.
     */
    private static void tileVertical(GuiGraphicsExtractor graphics, RoleBookPatch patch, int x, int y, int height, boolean flipX) {
        for (int offset = 0; offset < height; offset += PATCH_SIZE) {
            int visibleHeight = Math.min(PATCH_SIZE, height - offset), tileY = y + offset;
            graphics.enableScissor(x, tileY, x + PATCH_SIZE, tileY + visibleHeight);
            drawPatch(graphics, patch, x, tileY, flipX, false);
            graphics.disableScissor();
        }
    }

    /**
     * Only the page pattern is rotated; other patches get rotation 0. The values are drawn in
     * row-major order, so a tile keeps its rotation across frames only while the area's size stays
     * the same, because a different tile count per row shifts the sequence.
     */
    private void tileArea(GuiGraphicsExtractor graphics, RoleBookPatch patch, int left, int top, int right, int bottom) {
        Random rotations = patch == RoleBookPatch.PAGE ? new Random(pageRotationSeed) : null;
        for (int y = top; y < bottom; y += PATCH_SIZE) {
            int visibleHeight = Math.min(PATCH_SIZE, bottom - y);
            for (int x = left; x < right; x += PATCH_SIZE) {
                int visibleWidth = Math.min(PATCH_SIZE, right - x);
                graphics.enableScissor(x, y, x + visibleWidth, y + visibleHeight);
                int rotation = rotations == null ? 0 : rotations.nextInt(4);
                graphics.pose().pushMatrix();
                // Translating to the tile center, rotating, then translating back turns the patch
                // about its own center, which is why drawPatch is then called at 0,0.
                graphics.pose().translate(x + PATCH_SIZE / 2.0F, y + PATCH_SIZE / 2.0F);
                graphics.pose().rotate(rotation * (float) Math.PI / 2.0F);
                graphics.pose().translate(-PATCH_SIZE / 2.0F, -PATCH_SIZE / 2.0F);
                drawPatch(graphics, patch, 0, 0, false, false);
                // The pop undoes this tile's transform before the next tile builds its own.
                graphics.pose().popMatrix();
                graphics.disableScissor();
            }
        }
    }
}
