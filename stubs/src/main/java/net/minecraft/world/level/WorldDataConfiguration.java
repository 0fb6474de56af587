// Stand-in for Minecraft's WorldDataConfiguration (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** Which data packs a world enables, and its feature flags. */
public record WorldDataConfiguration(List<String> enabledPacks, FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(List.of("vanilla"), FeatureFlags.DEFAULT_FLAGS);
}
