// Stand-in for the Minecraft client's CubeMap (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

/** Six faces of a panorama under one base id; drawing needs a screen, so it draws nothing. */
public class CubeMap implements AutoCloseable {
    private final Identifier baseImageLocation;

    public CubeMap(Identifier baseImageLocation) {
        this.baseImageLocation = baseImageLocation;
    }

    public void render(float pitch, float yaw) {
    }

    @Override
    public void close() {
    }
}
