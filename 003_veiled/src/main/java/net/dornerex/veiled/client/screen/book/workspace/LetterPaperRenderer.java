/*
 * Draws letter paper as a grid of 16-pixel patches from one spritesheet: fill across the interior,
 * a strip of randomly picked border patches on each side and a corner patch at each corner, with
 * the top-right corner optionally drawn as a close button. The static patches method lays the grid
 * out from a seed. Instances cache that layout per size, seed and flags, and replay it on each
 * extract. Patches are turned in quarter turns, so one border or corner sprite serves every side.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.Random;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.screen.widgets.PaperGeometryCache;
import net.dornerex.veiled.client.screen.widgets.TileCrop;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class LetterPaperRenderer {
    private static final Identifier TEXTURE = Veiled.id(
        "textures/gui/sprites/ui/spritesheets/letter.png"
    );
    private static final Identifier CLOSE_CORNER = Veiled.id(
        "textures/gui/sprites/ui/spritesheets/letter_close_corner.png"
    );

    /**
     * Layouts are computed for paper at (0,0), so one cached entry serves any screen position;
     * extract adds the offset through the pose.
     */
    private final PaperGeometryCache<Patch> geometry = new PaperGeometryCache<>(16, key -> {
        var result = new ArrayList<Patch>();
        patches(
            new UiRect(0, 0, key.width(), key.height()),
            key.seed(), key.closeCorner(), key.rotateFill(),
            (texture, x, y, turns, w, h) ->
                result.add(new Patch(texture, x, y, turns, w, h)));
        return result;
    });
    private final Identifier texture;
    private final boolean rotateFill;
    private long submitted;

    public LetterPaperRenderer(Identifier texture, boolean rotateFill) {
        this.texture = texture;
        this.rotateFill = rotateFill;
    }

    LetterPaperRenderer() {
        this(TEXTURE, false);
    }

    public void extract(GuiGraphicsExtractor g, UiRect paper, long fillSeed, boolean closeCorner, boolean closeHovered) {
        long started = ClientDiagnostics.start();
        submitted = 0;
        g.pose().pushMatrix();
        g.pose().translate(paper.left(), paper.top());
        try {
            var cached = geometry.geometry(new PaperGeometryCache.Key(
                paper.width(), paper.height(), fillSeed, closeCorner, rotateFill));
            for (var p : cached) {
                // Only the top-right corner passes this test, because patches places corner 1 at
                // (width - 16, 0) with one quarter turn. The close sprite is 16×32, and its lower
                // half is the hovered frame.
                int x = p.x(), y = p.y();
                // The top-right corner doubles as the close button when requested
                if (closeCorner && x == paper.width() - 16 && y == 0 && p.turns() == 1)
                    g.blit(RenderPipelines.GUI_TEXTURED, CLOSE_CORNER, x, y, 0.0F, closeHovered ? 16.0F : 0.0F, 16, 16, 16, 16, 16, 32, 0xFFFFFFFF);
                else
                    drawRotated(g, p.texture(), x, y, p.turns(), p.width(), p.height());
                submitted++;
            }
        } finally {
            g.pose().popMatrix();
            ClientDiagnostics.finish(DiagnosticStage.LETTERS_EXTRACT, started, submitted);
        }
    }

    public static void patches(UiRect paper, long fillSeed, boolean closeCorner, boolean rotateFill, PatchConsumer consumer) {
        int s = LetterPatches.SIZE;
        // If the paper is under two patches wide or high, nothing is emitted.
        if (paper.width() < s * 2 || paper.height() < s * 2)
            return;
        // A separate Random on the same seed means rotateFill cannot change which borders and
        // corners are picked below.
        var fillRandom = new Random(fillSeed);
        // The last fill column and row are clipped to what remains. Example: width 40 gives one
        // column at x = 16, which is 40 - 16 - 16 = 8 pixels wide.
        for (int y = paper.top() + s; y < paper.bottom() - s; y += s)
            for (int x = paper.left() + s; x < paper.right() - s; x += s)
                consumer.accept(
                    LetterPatches.FILL,
                    x,
                    y,
                    rotateFill ? fillRandom.nextInt(4) : 0,
                    Math.min(s, paper.right() - s - x),
                    Math.min(s, paper.bottom() - s - y)
                );

        // Edge seeds are drawn in this fixed order, so a given seed always gives the same borders;
        // turns 0 to 3 orient the left, top, right and bottom strips.
        var random = new Random(fillSeed);
        edge(consumer, random.nextLong(), 0, paper.left(), paper.top() + s, paper.height() - s * 2, false);
        edge(consumer, random.nextLong(), 1, paper.left() + s, paper.top(), paper.width() - s * 2, true);
        edge(consumer, random.nextLong(), 2, paper.right() - s, paper.top() + s, paper.height() - s * 2, false);
        edge(consumer, random.nextLong(), 3, paper.left() + s, paper.bottom() - s, paper.width() - s * 2, true);

        // Corners run clockwise from top-left, and corner i gets i quarter turns.
        int[] xs = {paper.left(), paper.right() - s, paper.right() - s, paper.left()};
        int[] ys = {paper.top(), paper.top(), paper.bottom() - s, paper.bottom() - s};
        for (int i = 0; i < 4; i++) {
            // With closeCorner, the top-right corner takes the first corner sprite without drawing
            // from random, so the bottom corners get different picks than they would without it.
            var corner = i == 1 && closeCorner
                ? LetterPatches.CORNERS[0]
                : LetterPatches.CORNERS[random.nextInt(LetterPatches.CORNERS.length)];
            consumer.accept(corner, xs[i], ys[i], i, s, s);
        }
    }

    /**
     * Steps 16 pixels along one side and clips the last patch along the direction of travel; a
     * length of 0 or less emits nothing.
     */
    private static void edge(PatchConsumer consumer, long seed, int turns, int x, int y, int length, boolean horizontal) {
        int s = LetterPatches.SIZE;
        var random = new Random(seed);
        for (int offset = 0; offset < length; offset += s) {
            consumer.accept(LetterPatches.BORDERS[random.nextInt(LetterPatches.BORDERS.length)],
                x + (horizontal ? offset : 0), y + (horizontal ? 0 : offset), turns,
                horizontal ? Math.min(s, length - offset) : s,
                horizontal ? s : Math.min(s, length - offset));
        }
    }

    /**
     * Rotates about the centre of the full 16-pixel cell. The crop offset is added to both the
     * draw position and u, v, so the cut region lines up with where it lands.
     */
    private void drawRotated(
        GuiGraphicsExtractor g,
        LetterPatch p,
        int x,
        int y,
        int turns,
        int w,
        int h
    ) {
        int s = LetterPatches.SIZE;
        var crop = TileCrop.rotated(s, w, h, turns);
        g.pose().pushMatrix();
        g.pose().translate(x + s / 2f, y + s / 2f);
        g.pose().rotate(turns * (float) Math.PI / 2f);
        g.pose().translate(-s / 2f, -s / 2f);
        g.blit(
            RenderPipelines.GUI_TEXTURED,
            texture,
            crop.x(),
            crop.y(),
            p.u() + crop.x(),
            p.v() + crop.y(),
            crop.width(),
            crop.height(),
            crop.width(),
            crop.height(),
            s * 4,
            s * 4,
            0xFFFFFFFF
        );
        g.pose().popMatrix();
    }

    private record Patch(LetterPatch texture, int x, int y, int turns, int width, int height) {
    }

    @FunctionalInterface public interface PatchConsumer {
        void accept(LetterPatch texture, int x, int y, int turns, int width, int height);
    }
}
