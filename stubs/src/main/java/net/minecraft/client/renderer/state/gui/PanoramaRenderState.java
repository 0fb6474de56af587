// Stand-in for the Minecraft client's PanoramaRenderState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.state.gui;

/** The title panorama for this frame: its spin. */
public class PanoramaRenderState {
    public final float spin;

    public PanoramaRenderState(float spin) {
        this.spin = spin;
    }
}
