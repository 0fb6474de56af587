/*
 * Draws the role-book frame from one 48-pixel sprite sheet of 16-pixel patches. extract times the
 * work and reports how many blits ran; drawPatch and tileArea add to the shared submitted count.
 * extractBook paints the page fill first, then borders, corners and spine on top, mirroring one
 * corner, border and center patch for the opposite sides. Each page tile gets a random
 * quarter-turn, cached per grid size and seeded once per renderer, so tiles keep their orientation
 * from frame to frame.
 */
package net.dornerex.veiled.client.screen.book.render;

import java.util.Random;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.screen.widgets.TileCrop;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RoleBookRenderer {
    public static final int PATCH_SIZE = 16;
    private static final int TEXTURE_SIZE = 48;
    private static final Identifier TEXTURE = Veiled.id(
            "textures/gui/sprites/ui/spritesheets/role_book.png"
    );

    /**
     * Fixed for this renderer's lifetime, so rebuilding the rotation table for the same grid size
     * repeats the same rotations; a new renderer gets a new pattern.
     */
    private final long pageRotationSeed = new Random().nextLong();
    private long submitted;
    /**
     * Grid size the rotation table was built for; starting at zero with an empty table means the
     * first tiled page builds it.
     */
    private int rotationColumns;
    private int rotationRows;
    private int[] pageRotations = new int[0];

    public void extract(GuiGraphicsExtractor graphics, UiRect book) {
        long started = ClientDiagnostics.start();
        // Reset on each call so diagnostics count only this pass's blits; finish runs in finally,
        // so the count is reported even if drawing throws.
        submitted = 0L;
        try {
            extractBook(graphics, book);
        } finally {
            ClientDiagnostics.finish(DiagnosticStage.BOOK_EXTRACT, started, submitted);
        }
    }

    private void extractBook(GuiGraphicsExtractor graphics, UiRect book) {
        // Each axis needs more than two patches' worth of space to leave a page between the
        // 16-pixel borders; a 32 by 100 book draws nothing.
        if (book.width() <= PATCH_SIZE * 2 || book.height() <= PATCH_SIZE * 2) return;

        int left = book.left();
        int top = book.top();
        int right = book.right();
        int bottom = book.bottom();

        int innerLeft = left + PATCH_SIZE;
        int innerRight = right - PATCH_SIZE;
        int innerTop = top + PATCH_SIZE;
        int innerBottom = bottom - PATCH_SIZE;
        // spineX and centerY center a 16-pixel patch on the book's middle column and middle row.
        int spineX = left + book.width() / 2 - PATCH_SIZE / 2;
        int centerY = top + (book.height() - PATCH_SIZE) / 2;

        tileArea(graphics, RoleBookPatch.PAGE, innerLeft, innerTop, innerRight, innerBottom);

        // Opposite edges reuse one patch mirrored: the bottom border is the upper border flipped
        // vertically, the right border the left one flipped horizontally.
        tileHorizontal(graphics, RoleBookPatch.UPPER_BORDER, innerLeft, top, innerRight - innerLeft, false);
        tileHorizontal(graphics, RoleBookPatch.UPPER_BORDER, innerLeft, bottom - PATCH_SIZE, innerRight - innerLeft, true);
        tileVertical(graphics, RoleBookPatch.LEFT_BORDER, left, innerTop, innerBottom - innerTop, false);
        tileVertical(graphics, RoleBookPatch.LEFT_BORDER, right - PATCH_SIZE, innerTop, innerBottom - innerTop, true);

        // All four corners come from the upper-left corner, flipped on whichever axes face away
        // from it.
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, left, top, false, false);
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, right - PATCH_SIZE, top, true, false);
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, left, bottom - PATCH_SIZE, false, true);
        drawPatch(graphics, RoleBookPatch.UPPER_LEFT_CORNER, right - PATCH_SIZE, bottom - PATCH_SIZE, true, true);

        // Spine pieces are drawn after the borders so they cover the border and page tiles they
        // overlap.
        tileVertical(graphics, RoleBookPatch.CENTER_BORDER, spineX, innerTop, innerBottom - innerTop, false);
        drawPatch(graphics, RoleBookPatch.UPPER_CENTER, spineX, top, false, false);
        drawPatch(graphics, RoleBookPatch.UPPER_CENTER, spineX, bottom - PATCH_SIZE, false, true);
        drawPatch(graphics, RoleBookPatch.LEFT_BORDER_CENTER, left, centerY, false, false);
        drawPatch(graphics, RoleBookPatch.RIGHT_BORDER_CENTER, right - PATCH_SIZE, centerY, false, false);

        // Ornament centers sit at 20, 25, 75 and 80 percent of the height, each shifted up by half
        // a patch.
        int[] spineOrnamentY = new int[]{
                top + Math.round(book.height() * 0.20F) - PATCH_SIZE / 2,
                top + Math.round(book.height() * 0.25F) - PATCH_SIZE / 2,
                top + Math.round(book.height() * 0.75F) - PATCH_SIZE / 2,
                top + Math.round(book.height() * 0.80F) - PATCH_SIZE / 2
        };

        // If any neighbours are closer than one patch, the outer pair is dropped. Height 200 gives
        // offsets 32, 42, 142, 152; the 10-pixel gap triggers this, so only the 25 and 75 percent
        // ornaments are drawn. Height 400 gives 72, 92, 292, 312, all gaps at least 16, so all
        // four appear.
        boolean overlap = false;
        for (int i = 1; i < spineOrnamentY.length; i++) {
            if (spineOrnamentY[i] - spineOrnamentY[i - 1] < PATCH_SIZE) {
                overlap = true;
                break;
            }
        }

        for (int i = 0; i < spineOrnamentY.length; i++) {
            if (overlap && (i == 0 || i == spineOrnamentY.length - 1)) continue;
            drawPatch(graphics, RoleBookPatch.CENTER_ELEMENT, spineX, spineOrnamentY[i], false, false);
        }
    }

    private void drawPatch(GuiGraphicsExtractor graphics, RoleBookPatch patch, int x, int y, boolean flipX, boolean flipY) {
        drawPatch(graphics, patch, x, y, flipX, flipY, PATCH_SIZE, PATCH_SIZE);
    }

    /**
     * Mirroring moves the texture start to the patch's far edge and negates the source size, so
     * the sheet is sampled backwards; callers here keep flipped axes at full patch size, matching
     * the whole-patch shift.
     */
    private void drawPatch(GuiGraphicsExtractor graphics, RoleBookPatch patch, int x, int y, boolean flipX, boolean flipY, int width, int height) {
        int u = patch.u() + (flipX ? PATCH_SIZE : 0);
        int v = patch.v() + (flipY ? PATCH_SIZE : 0);
        int sourceWidth = flipX ? -width : width;
        int sourceHeight = flipY ? -height : height;
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, u, v, width, height, sourceWidth, sourceHeight, TEXTURE_SIZE, TEXTURE_SIZE, -1);
        submitted++;
    }

    private void tileHorizontal(GuiGraphicsExtractor graphics, RoleBookPatch patch, int x, int y, int width, boolean flipY) {
        // The last tile is clipped to the remaining length: a 70-pixel run draws four 16-pixel
        // tiles and one 6-pixel tile.
        for (int offset = 0; offset < width; offset += PATCH_SIZE) {
            int visibleWidth = Math.min(PATCH_SIZE, width - offset);
            int tileX = x + offset;
            drawPatch(graphics, patch, tileX, y, false, flipY, visibleWidth, PATCH_SIZE);
        }
    }

    /**
     * Vertical counterpart of tileHorizontal, clipping the height of the final tile instead.
     */
    private void tileVertical(GuiGraphicsExtractor graphics, RoleBookPatch patch, int x, int y, int height, boolean flipX) {
        for (int offset = 0; offset < height; offset += PATCH_SIZE) {
            int visibleHeight = Math.min(PATCH_SIZE, height - offset);
            int tileY = y + offset;
            drawPatch(graphics, patch, x, tileY, flipX, false, PATCH_SIZE, visibleHeight);
        }
    }

    private void tileArea(GuiGraphicsExtractor graphics, RoleBookPatch patch, int left, int top, int right, int bottom) {
        // Ceiling division: a page 100 pixels wide needs (100 + 15) / 16 = 7 columns, the last one
        // 4 pixels wide.
        int columns = (right - left + PATCH_SIZE - 1) / PATCH_SIZE;
        int rows = (bottom - top + PATCH_SIZE - 1) / PATCH_SIZE;
        // Only a change in grid size rebuilds the table, and reseeding with the same seed keeps
        // the rotations for a given size repeatable; the row-major tile index below matches the
        // columns-by-rows allocation.
        if (columns != rotationColumns || rows != rotationRows) {
            rotationColumns = columns;
            rotationRows = rows;
            pageRotations = new int[columns * rows];
            Random random = new Random(pageRotationSeed);
            for (int i = 0; i < pageRotations.length; i++) pageRotations[i] = random.nextInt(4);
        }

        int tile = 0;
        for (int y = top; y < bottom; y += PATCH_SIZE) {
            int visibleHeight = Math.min(PATCH_SIZE, bottom - y);
            for (int x = left; x < right; x += PATCH_SIZE, tile++) {
                int visibleWidth = Math.min(PATCH_SIZE, right - x);
                // Only page tiles rotate; any other patch keeps its orientation.
                int rotation = patch == RoleBookPatch.PAGE ? pageRotations[tile] : 0;
                // TileCrop.rotated picks the part of the patch to draw from the visible size and
                // rotation; its x and y serve both as the draw offset within the cell and as the
                // texel offset within the patch.
                TileCrop crop = TileCrop.rotated(PATCH_SIZE, visibleWidth, visibleHeight, rotation);
                // The pose moves to the cell center, turns by quarter-turns and moves back, so the
                // tile spins in place inside its 16-pixel cell; push and pop keep each tile's
                // transform from affecting the next.
                graphics.pose().pushMatrix();
                graphics.pose().translate(x + PATCH_SIZE / 2.0F, y + PATCH_SIZE / 2.0F);
                graphics.pose().rotate(rotation * (float) (Math.PI / 2));
                graphics.pose().translate(-PATCH_SIZE / 2.0F, -PATCH_SIZE / 2.0F);
                graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, crop.x(), crop.y(), patch.u() + crop.x(), patch.v() + crop.y(), crop.width(), crop.height(), crop.width(), crop.height(), TEXTURE_SIZE, TEXTURE_SIZE, -1);
                submitted++;
                graphics.pose().popMatrix();
            }
        }
    }
}
