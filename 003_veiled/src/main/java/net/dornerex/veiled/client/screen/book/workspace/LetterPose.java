/*
 * Moves letter paper vertically and tilts it about its centre; toLocal undoes both for mouse hit
 * tests.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Vector2d;

record LetterPose(float offsetY, float rotation) {
    void apply(GuiGraphicsExtractor graphics, UiRect paper) {
        float cx = (paper.left() + paper.right()) / 2f, cy = (paper.top() + paper.bottom()) / 2f;
        graphics.pose().translate(0, offsetY);
        graphics.pose().translate(cx, cy);
        graphics.pose().rotate(rotation);
        graphics.pose().translate(-cx, -cy);
    }

    /**
     * Inverse of apply: removes offsetY, then rotates by minus rotation about the paper centre,
     * giving a point in untilted paper space.
     */
    Vector2d toLocal(UiRect paper, double x, double y) {
        y -= offsetY;
        double cx = (paper.left() + paper.right()) / 2.0, cy = (paper.top() + paper.bottom()) / 2.0;
        double c = Math.cos(rotation), s = Math.sin(rotation), dx = x - cx, dy = y - cy;
        return new Vector2d(cx + c * dx + s * dy, cy - s * dx + c * dy);
    }
}
