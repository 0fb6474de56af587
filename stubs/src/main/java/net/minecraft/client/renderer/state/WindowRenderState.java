// Stand-in for the Minecraft client's WindowRenderState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.state;

/** The window size the frame was extracted for. */
public class WindowRenderState {
    public int width;
    public int height;
}
