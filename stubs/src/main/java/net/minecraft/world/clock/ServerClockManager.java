// Stand-in for Minecraft's ServerClockManager (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** The running state of a level's clocks: elapsed ticks and whether each is paused. */
public class ServerClockManager {
    private final Map<Holder<WorldClock>, ClockInstance> clocks = new HashMap<>();

    public ClockInstance getInstance(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(clock, ignored -> new ClockInstance());
    }

    public void setPaused(Holder<WorldClock> clock, boolean paused) {
        getInstance(clock).paused = paused;
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        getInstance(clock).totalTicks = ticks;
    }

    /** Moves the clock forward to the next time it shows the marker. */
    public void moveToTimeMarker(Holder<WorldClock> clock, ResourceKey<ClockTimeMarker> key) {
        ClockTimeMarker marker = clock.value().markers().get(key);
        if (marker == null) throw new IllegalArgumentException("Clock has no marker " + key.identifier());
        ClockInstance instance = getInstance(clock);
        long period = clock.value().period();
        long target = Math.floorDiv(instance.totalTicks, period) * period + marker.ticks();
        if (target < instance.totalTicks) target += period;
        instance.totalTicks = target;
    }

    /** Advances every clock that is not paused by one tick. */
    public void tick() {
        for (ClockInstance instance : clocks.values()) if (!instance.paused) instance.totalTicks++;
    }

    /** One clock's state. */
    public static final class ClockInstance {
        private long totalTicks;
        private boolean paused;

        public long totalTicks() {
            return totalTicks;
        }
    }
}
