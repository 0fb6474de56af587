// Stand-in for Minecraft's ClockTimeMarkers (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the day clock's markers. */
public final class ClockTimeMarkers {
    private static final ResourceKey<Registry<ClockTimeMarker>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("clock_time_marker"));
    public static final ResourceKey<ClockTimeMarker> DAY = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("day"));
    public static final ResourceKey<ClockTimeMarker> NIGHT = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("night"));

    private ClockTimeMarkers() {
    }
}
