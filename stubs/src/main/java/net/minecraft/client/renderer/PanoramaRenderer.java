// Stand-in for the Minecraft client's PanoramaRenderer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.PanoramaRenderState;

/** The spinning title panorama. */
public class PanoramaRenderer {
    private float spin;

    /** Puts this frame's panorama into the gui render state. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, int height) {
        spin = (spin + 0.1F) % 360.0F;
        graphics.guiRenderState.panoramaRenderState = new PanoramaRenderState(spin);
    }
}
