// Stand-in for the Minecraft client's MipmappedTexture (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A resource texture with mip levels. */
public class MipmappedTexture extends ReloadableTexture {
    private final int mipLevels;

    public MipmappedTexture(Identifier resourceId, int mipLevels) {
        super(resourceId);
        this.mipLevels = mipLevels;
    }
}
