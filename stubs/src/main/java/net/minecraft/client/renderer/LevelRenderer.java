// Stand-in for the Minecraft client's LevelRenderer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer;

/** Draws the level; there is no level geometry to build, so every section counts as drawn. */
public class LevelRenderer {
    public boolean hasRenderedAllSections() {
        return true;
    }
}
