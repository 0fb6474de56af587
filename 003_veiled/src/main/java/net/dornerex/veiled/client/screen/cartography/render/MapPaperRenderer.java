/*
 * Paints the map page through the shared letter-paper renderer and returns the screen rectangles
 * where atlas painting may show. It reads a 64x64 area image once per resource manager and keeps
 * its opaque-white pixels in a bit set. Whenever the manager, the bounds or the seed changes, it
 * walks every paper patch laid out for those bounds and samples the bit set through each patch's
 * rotation. It merges runs of white pixels into rectangles, so stacked rows with identical runs
 * become one rectangle. The cached list is returned on every later call until one of those inputs
 * changes again.
 */
package net.dornerex.veiled.client.screen.cartography.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.screen.book.workspace.LetterPaperRenderer;
import net.dornerex.veiled.client.screen.book.workspace.LetterPatch;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Shares page painting while restricting atlas painting to the white pixels
 * of the paint area.
 */
public final class MapPaperRenderer {
    private static final Identifier AREA = Veiled.id(
            "textures/gui/sprites/ui/spritesheets/map-area.png");
    /**
     * Paints the page itself; the area image is only read for masking and is never drawn.
     */
    private final LetterPaperRenderer paper = new LetterPaperRenderer(
            Veiled.id("textures/gui/sprites/ui/spritesheets/map.png"),
            true);
    /**
     * The manager the bit set was read from, compared by reference so a resource reload forces the
     * mask image to be read again.
     */
    private ResourceManager resources;
    /**
     * One bit per pixel of the 64x64 area image, at index y * 64 + x.
     */
    private final BitSet white = new BitSet(64 * 64);
    private UiRect bounds;
    private long seed;
    private List<UiRect> mask = List.of();

    /**
     * Rebuilds the mask only when needed, then paints the paper; the returned list is immutable
     * and shared across calls with the same inputs.
     */
    public List<UiRect> extract(GuiGraphicsExtractor graphics, UiRect bounds, long seed) {
        var manager = Minecraft.getInstance().getResourceManager();
        boolean reloaded = resources != manager;
        if (reloaded) {
            white.clear();
            try (var stream = manager.open(AREA); var image = NativeImage.read(stream)) {
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        // Only fully opaque pure white counts; any other colour or any
                        // transparency leaves the bit clear.
                        if (image.getPixel(x, y) == 0xFFFFFFFF) white.set(y * 64 + x);
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot load map paint mask", exception);
            }
            resources = manager;
        }

        // Bounds and seed decide where each patch lands and how it turns, so a change to either
        // invalidates the rectangles.
        if (reloaded || !bounds.equals(this.bounds) || seed != this.seed) {
            this.bounds = bounds;
            this.seed = seed;
            List<UiRect> rows = new ArrayList<>();
            // The callback receives each patch with its screen position, its quarter-turn count
            // and its width and height.
            LetterPaperRenderer.patches(bounds, seed, false, true, (patch, screenX, screenY, turns, w, h) -> {
                int start = 0;
                List<UiRect> previous = List.of();
                for (int row = 0; row < h; row++) {
                    List<UiRect> visible = new ArrayList<>();
                    // Scans one row for maximal runs of visible pixels, each kept as a horizontal
                    // span whose top and bottom are filled in later.
                    for (int x = 0; x < w;) {
                        if (!visible(patch, turns, x, row)) {
                            x++;
                            continue;
                        }
                        int first = x++;
                        while (x < w && visible(patch, turns, x, row)) x++;
                        visible.add(new UiRect(screenX + first, 0, screenX + x, 0));
                    }
                    // A band of identical rows ends when the runs change; for example, if rows 0
                    // to 3 match and row 4 differs, the band is emitted from screenY + 0 to
                    // screenY + 4 and row 4 starts a new one.
                    if (!visible.equals(previous)) {
                        for (UiRect rect : previous) rows.add(new UiRect(rect.left(), screenY + start, rect.right(), screenY + row));
                        previous = visible;
                        start = row;
                    }
                }
                // Closes the last open band at the bottom of the patch.
                for (UiRect rect : previous) rows.add(new UiRect(rect.left(), screenY + start, rect.right(), screenY + h));
            });
            mask = List.copyOf(rows);
        }

        paper.extract(graphics, bounds, seed, false, false);
        return mask;
    }

    /**
     * Maps a point on the drawn, rotated patch back to the unrotated source pixel; the flips
     * against 15 treat a patch cell as 16 pixels wide. For example, with one turn, x = 0 and y = 3
     * read source column 3, row 15.
     */
    private boolean visible(LetterPatch patch, int turns, int x, int y) {
        int sourceX = switch (turns) {
            case 1 -> y;
            case 2 -> 15 - x;
            case 3 -> 15 - y;
            default -> x;
        };
        int sourceY = switch (turns) {
            case 1 -> 15 - x;
            case 2 -> 15 - y;
            case 3 -> x;
            default -> y;
        };
        return white.get((patch.v() + sourceY) * 64 + patch.u() + sourceX);
    }
}
