// Stand-in for Fabric API's level extraction context (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What an extraction callback reads from (level, game renderer) and writes into (the level state). */
public interface LevelExtractionContext {
    ClientLevel level();

    GameRenderer gameRenderer();

    LevelRenderState levelState();
}
