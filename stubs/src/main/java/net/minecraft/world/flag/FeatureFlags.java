// Stand-in for Minecraft's FeatureFlags (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    /** The features every new world has: the base game. */
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet(Set.of("vanilla"));

    private FeatureFlags() {
    }
}
