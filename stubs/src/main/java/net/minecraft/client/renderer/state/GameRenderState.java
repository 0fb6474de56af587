// Stand-in for the Minecraft client's GameRenderState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Everything one frame extracted. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final GuiRenderState guiRenderState = new GuiRenderState();
    public final WindowRenderState windowRenderState = new WindowRenderState();
}
