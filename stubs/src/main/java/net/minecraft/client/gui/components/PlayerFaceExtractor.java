// Stand-in for the Minecraft client's PlayerFaceExtractor (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws a player's face (and hat layer) from their skin. */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int color) {
        extractRenderState(graphics, skin.body().texturePath(), x, y, size, true, false, color);
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, Identifier skinTexture, int x, int y, int size, boolean hat,
            boolean upsideDown, int color) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, skinTexture, x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64, color);
        if (hat) graphics.blit(RenderPipelines.GUI_TEXTURED, skinTexture, x, y, 40.0F, 8.0F, size, size, 8, 8, 64, 64, color);
    }
}
