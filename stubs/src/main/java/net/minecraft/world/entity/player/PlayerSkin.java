// Stand-in for Minecraft's PlayerSkin (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** How a player looks: the body texture. */
public record PlayerSkin(Texture body) {
    /** A texture by id and the path it is loaded from. */
    public record Texture(Identifier id, Identifier texturePath) {
    }
}
