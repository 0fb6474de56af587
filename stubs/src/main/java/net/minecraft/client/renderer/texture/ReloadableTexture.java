// Stand-in for the Minecraft client's ReloadableTexture (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture loaded from the resources under its id. */
public abstract class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;

    protected ReloadableTexture(Identifier resourceId) {
        this.resourceId = resourceId;
    }

    public Identifier resourceId() {
        return resourceId;
    }
}
