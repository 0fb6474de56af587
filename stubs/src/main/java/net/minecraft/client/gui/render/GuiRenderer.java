// Stand-in for the Minecraft client's GuiRenderer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.render;

import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

/** Draws the extracted gui: first the panorama, if any, then the elements. */
public class GuiRenderer implements AutoCloseable {
    private final GuiRenderState renderState;
    private final CubeMap cubeMap = new CubeMap(Identifier.withDefaultNamespace("textures/gui/title/background/panorama"));

    public GuiRenderer(GuiRenderState renderState) {
        this.renderState = renderState;
    }

    public void render() {
        if (renderState.panoramaRenderState != null) cubeMap.render(10.0F, -renderState.panoramaRenderState.spin);
    }

    @Override
    public void close() {
        cubeMap.close();
    }
}
