// Stand-in for Minecraft's EntityDimensions (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

/** The size of an entity kind. */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
}
