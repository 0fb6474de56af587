/*
 * Dims everything outside a list of highlight rectangles and frames each one. mask starts with one
 * rectangle covering the whole GUI and subtracts every hole from each remaining piece, leaving
 * rectangles that do not overlap. It fills each piece and then draws a 2-pixel outline 2 pixels
 * outside each hole.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Dims the screen outside the given holes and outlines each hole. */
final class OnboardingSpotlight {
    private OnboardingSpotlight() {}

    /**
     * On a 100x100 GUI with hole (10,10,30,30), the pieces become top (0,0,100,10), bottom
     * (0,30,100,100), left (0,10,10,30) and right (30,10,100,30). Because the pieces do not
     * overlap, no area is dimmed twice.
     */
    static void mask(GuiGraphicsExtractor graphics, List<UiRect> holes) {
        ArrayList<UiRect> pieces = new ArrayList<>();
        pieces.add(new UiRect(0, 0, graphics.guiWidth(), graphics.guiHeight()));
        for (UiRect hole : holes) {
            ArrayList<UiRect> next = new ArrayList<>();
            for (UiRect piece : pieces) subtract(piece, hole, next);
            pieces = next;
        }
        for (UiRect piece : pieces) {
            graphics.fill(piece.left(), piece.top(), piece.right(), piece.bottom(), 0x88000000);
        }
        for (UiRect hole : holes) outline(graphics, new UiRect(hole.left() - 2, hole.top() - 2,
                hole.right() + 2, hole.bottom() + 2));
    }

    static void outline(GuiGraphicsExtractor graphics, UiRect bounds) {
        // Null bounds, or bounds narrower or shorter than the 2-pixel border, draw nothing.
        if (bounds == null || bounds.width() < 2 || bounds.height() < 2) return;
        graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.top() + 2, 0xFFFF_FF80);
        graphics.fill(bounds.left(), bounds.bottom() - 2, bounds.right(), bounds.bottom(), 0xFFFF_FF80);
        graphics.fill(bounds.left(), bounds.top(), bounds.left() + 2, bounds.bottom(), 0xFFFF_FF80);
        graphics.fill(bounds.right() - 2, bounds.top(), bounds.right(), bounds.bottom(), 0xFFFF_FF80);
    }

    /**
     * The overlap is clipped to both rectangles. When they do not overlap, the piece is kept
     * whole; otherwise up to four strips around the overlap replace it.
     */
    private static void subtract(UiRect piece, UiRect hole, List<UiRect> out) {
        int left = Math.max(piece.left(), hole.left());
        int top = Math.max(piece.top(), hole.top());
        int right = Math.min(piece.right(), hole.right());
        int bottom = Math.min(piece.bottom(), hole.bottom());
        if (left < right && top < bottom) {
            add(out, piece.left(), piece.top(), piece.right(), top);
            add(out, piece.left(), bottom, piece.right(), piece.bottom());
            add(out, piece.left(), top, left, bottom);
            add(out, right, top, piece.right(), bottom);
        } else out.add(piece);
    }

    /**
     * Empty strips, such as when a hole touches a piece edge, are dropped.
     */
    private static void add(List<UiRect> out, int left, int top, int right, int bottom) {
        if (left < right && top < bottom) out.add(new UiRect(left, top, right, bottom));
    }
}
