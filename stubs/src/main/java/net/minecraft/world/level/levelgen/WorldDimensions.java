// Stand-in for Minecraft's WorldDimensions (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

/** The dimensions a new world gets. */
public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
}
