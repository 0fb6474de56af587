/*
 * Adds a non-negative tick duration to the current tick, clamping at Long.MAX_VALUE instead of
 * overflowing; negative durations throw.
 */
package net.dornerex.veiled.game;

public final class TickMath {
    private TickMath() {
    }

    public static long deadline(long currentTick, long durationTicks) {
        if (durationTicks < 0) throw new IllegalArgumentException("Duration must not be negative");
        // Tested without computing the sum: a current tick of MAX_VALUE - 5 plus 10 returns
        // MAX_VALUE.
        if (currentTick > Long.MAX_VALUE - durationTicks) return Long.MAX_VALUE;
        return currentTick + durationTicks;
    }
}
