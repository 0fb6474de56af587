// Stand-in for the Minecraft client's GuiElementRenderState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** A custom gui element: its pipeline, textures, clip and bounds, and its vertices. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();

    TextureSetup textureSetup();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();

    void buildVertices(VertexConsumer vertices);
}
