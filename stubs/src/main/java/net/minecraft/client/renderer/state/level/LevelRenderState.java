// Stand-in for the Minecraft client's LevelRenderState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;

/** What the level frame extracted: camera, entities, player, particles, weather. */
public class LevelRenderState implements FabricRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<Object> entityRenderStates = new ArrayList<>();
    public final Part playerRenderState = new Part();
    public final Part particlesRenderState = new Part();
    public final Part weatherRenderState = new Part();

    /** One resettable part of the frame. */
    public static class Part {
        private final List<Object> contents = new ArrayList<>();

        public void reset() {
            contents.clear();
        }
    }
}
