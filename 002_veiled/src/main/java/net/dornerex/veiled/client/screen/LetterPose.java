/*
 * Places a letter shifted by offsetY and rotated about the paper's center. apply transforms the
 * drawing pose, and toLocal inverts that transform for pointer positions.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Vector2d;

record LetterPose(float offsetY, float rotation) {
    void apply(GuiGraphicsExtractor graphics, UiRect paper) {
        float centerX = (paper.left() + paper.right()) / 2.0f;
        float centerY = (paper.top() + paper.bottom()) / 2.0f;
        // Pose calls act on points in reverse order. The paper is therefore rotated about its
        // center first, then shifted down by offsetY. The rotation is in radians, matching
        // Math.cos and Math.sin in toLocal.
        graphics.pose().translate(0.0f, offsetY);
        graphics.pose().translate(centerX, centerY);
        graphics.pose().rotate(rotation);
        graphics.pose().translate(-centerX, -centerY);
    }

    // Maps a screen point back into the unrotated paper's coordinate space.
    Vector2d toLocal(UiRect paper, double x, double y) {
        // The offset is removed first because apply adds it last. The matrix (cos, sin; -sin, cos)
        // is the inverse of rotating by rotation.
        y -= offsetY;
        double centerX = (paper.left() + paper.right()) / 2.0;
        double centerY = (paper.top() + paper.bottom()) / 2.0;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double dx = x - centerX;
        double dy = y - centerY;
        return new Vector2d(
                centerX + (cos * dx) + (sin * dy),
                centerY - (sin * dx) + (cos * dy));
    }
}
