/*
 * Converts time to game ticks at 20 per second, with minutes going through seconds;
 * minutesAndSeconds(1, 5) gives 1200 + 100 = 1300.
 */
package net.dornerex.veiled.config.model;

public final class VeiledTicks {

    public static final long SECOND = 20L;

    public static long seconds(long seconds) {
        return seconds * SECOND;
    }

    public static long minutes(long minutes) {
        return seconds(minutes * 60L);
    }

    public static long minutesAndSeconds(long minutes, long seconds) {
        return minutes(minutes) + seconds(seconds);
    }

    private VeiledTicks() {}
}
