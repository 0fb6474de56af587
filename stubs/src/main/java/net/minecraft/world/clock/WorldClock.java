// Stand-in for Minecraft's WorldClock (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.clock;

import java.util.Map;
import net.minecraft.resources.ResourceKey;

/** A clock that repeats every period, with named points (markers) within the period. */
public record WorldClock(long period, Map<ResourceKey<ClockTimeMarker>, ClockTimeMarker> markers) {
}
