// Stand-in for Minecraft's FeatureFlagSet (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.flag;

import java.util.Set;

/** The experimental features a world has switched on, by name. */
public record FeatureFlagSet(Set<String> flags) {
}
