/*
 * Wraps one seeded java.util.Random, so the same seed gives the same sequence of choices, chance
 * rolls, range draws and shuffles, as long as calls come in the same order.
 */
package net.dornerex.veiled.game.session.random;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class GameRandom {
    private final Random random;

    public GameRandom(long seed) {
        random = new Random(seed);
    }

    public <T> T choose(List<T> values) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Cannot choose from empty list");
        }
        return values.get(random.nextInt(values.size()));
    }

    public boolean chance(double probability) {
        // nextDouble is in [0, 1), so a probability of 0 or less never succeeds and a probability
        // of 1 or more always does.
        return random.nextDouble() < probability;
    }

    public long nextLong() {
        return random.nextLong();
    }

    public int betweenInclusive(int minInclusive, int maxInclusive) {
        if (minInclusive > maxInclusive) {
            throw new IllegalArgumentException("Minimum exceeds maximum");
        }
        // The bounds are inclusive: betweenInclusive(2, 5) draws nextInt(4) and returns a value
        // from 2 to 5.
        return minInclusive + random.nextInt(maxInclusive - minInclusive + 1);
    }

    /// Uniform over an inclusive long range, including the full signed-long range.
    public long betweenInclusive(long minInclusive, long maxInclusive) {
        if (minInclusive > maxInclusive) {
            throw new IllegalArgumentException("Minimum exceeds maximum");
        }
        if (minInclusive == maxInclusive) return minInclusive;
        // For min Long.MIN_VALUE and max Long.MAX_VALUE the range wraps to 0, so the check fails
        // and the rejection loop below draws raw longs instead.
        long range = maxInclusive - minInclusive + 1L;
        if (range > 0L) return minInclusive + random.nextLong(range);
        long candidate;
        do {
            candidate = random.nextLong();
        } while (candidate < minInclusive || candidate > maxInclusive);
        return candidate;
    }

    public <T> List<T> shuffled(Collection<T> input) {
        List<T> result = new ArrayList<>(input);
        Collections.shuffle(result, random);
        return result;
    }
}
