/*
 * Converts seconds and minutes into game ticks at 20 ticks per second; for example,
 * minutesAndSeconds(1, 30) gives 1200 + 600 = 1800 ticks.
 */
package net.dornerex.veiled.config;

/** Tick conversions for game settings. */
public final class VeiledTicks {
    public static final long SECOND = 20L;

    private VeiledTicks() {
    }

    public static long seconds(long seconds) {
        return seconds * SECOND;
    }

    public static long minutes(long minutes) {
        return seconds(minutes * 60L);
    }

    public static long minutesAndSeconds(long minutes, long seconds) {
        return minutes(minutes) + seconds(seconds);
    }
}
