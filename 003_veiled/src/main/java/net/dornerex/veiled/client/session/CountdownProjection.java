/*
 * Projects a countdown sampled at one client tick forward to later ticks, holding it still while
 * paused; an empty value means there is no countdown.
 */
package net.dornerex.veiled.client.session;

import java.util.Objects;
import java.util.OptionalLong;

public record CountdownProjection(OptionalLong remainingAtSample, long sampledClientTick, boolean paused) {
    public CountdownProjection {
        Objects.requireNonNull(remainingAtSample);
        if (remainingAtSample.isPresent() && remainingAtSample.getAsLong() < 0L) {
            throw new IllegalArgumentException("Negative countdown");
        }
    }

    public static CountdownProjection sample(long remaining, long tick, boolean paused) {
        // Negative input becomes empty, so the constructor's negative check cannot fail through
        // this path.
        return new CountdownProjection(remaining < 0L ? OptionalLong.empty() : OptionalLong.of(remaining), tick, paused);
    }

    /**
     * Example: 200 sampled at tick 1000 gives 150 at tick 1050, 0 at tick 1300, and 200 at tick
     * 900 because elapsed time is clamped to zero; -1 means no countdown.
     */
    public long remaining(long tick) {
        if (remainingAtSample.isEmpty()) {
            return -1L;
        }
        return paused ? remainingAtSample.getAsLong()
                : Math.max(0L, remainingAtSample.getAsLong() - Math.max(0L, tick - sampledClientTick));
    }
}
