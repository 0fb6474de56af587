// Stand-in for Minecraft's WorldGenSettings (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.levelgen;

/** How the world is generated. */
public record WorldGenSettings(WorldOptions options) {
}
