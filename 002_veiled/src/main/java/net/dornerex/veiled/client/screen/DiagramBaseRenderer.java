/*
 * Draws a diagram seat in two layers: the seat texture, then the occupant's face, looked up in a
 * skin cache by player id.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class DiagramBaseRenderer {
    private final DiagramSkinCache skins = new DiagramSkinCache();

    /**
     * Stretches the whole 16 by 16 texture onto a size by size square with an opaque white tint,
     * which leaves its colours unchanged.
     */
    void seat(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int size) {
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                0,
                0,
                size,
                size,
                16,
                16,
                16,
                16,
                0xFFFFFFFF);
    }

    void face(
            GuiGraphicsExtractor graphics, Minecraft minecraft, DiagramPlayer occupant, int x, int y, DiagramLayout layout) {
        // The face is centred in the node square; for example, node 24 and face 16 give a 4-pixel
        // inset. Dead players are drawn at roughly half alpha.
        int face = layout.faceSize();
        PlayerFaceExtractor.extractRenderState(
                graphics,
                skins.skin(minecraft, occupant.player().id()),
                x + (layout.nodeSize() - face) / 2,
                y + (layout.nodeSize() - face) / 2,
                face,
                occupant.player().alive() ? 0xFFFFFFFF : 0x80FFFFFF);
    }
}
