/*
 * Draws the two base layers of a diagram node: the seat texture, and the player's face from a
 * per-renderer skin cache, faded to half opacity when the player is dead.
 */
package net.dornerex.veiled.client.screen.diagram;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Paints the seat texture and the player's face, dimmed when the player is dead.
 */
final class DiagramBaseRenderer {
    private final DiagramSkinCache skins = new DiagramSkinCache();

    void seat(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int size) {
        // The whole 16 by 16 texture is stretched to size by size pixels, with an opaque white
        // tint so its colours are unchanged.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                0f,
                0f,
                size,
                size,
                16,
                16,
                16,
                16,
                0xFFFFFFFF
        );
    }

    void face(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            DiagramPlayer occupant,
            boolean alive,
            int x,
            int y,
            DiagramLayout layout
    ) {
        int face = layout.faceSize();
        // The face is centred in the node square; a node of 24 and a face of 16 give an inset of 4
        // on each side. Alpha 0x80 roughly halves opacity for dead players.
        PlayerFaceExtractor.extractRenderState(
                graphics,
                skins.skin(minecraft, occupant.player().id()),
                x + (layout.nodeSize() - face) / 2,
                y + (layout.nodeSize() - face) / 2,
                face,
                alive ? 0xFFFFFFFF : 0x80FFFFFF
        );
    }
}
