/*
 * Wraps one seeded Random so that every game draw is reproducible from the seed. Picks, chances,
 * ranges and shuffles all consume the same sequence, so the order of calls matters.
 */
package net.dornerex.veiled.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class GameRandom {
    private final Random random;

    public GameRandom(long seed) {
        this.random = new Random(seed);
    }

    public <T> T choose(List<T> values) {
        if (values.isEmpty()) throw new IllegalArgumentException("Cannot choose from empty list");
        return values.get(random.nextInt(values.size()));
    }

    public boolean chance(double probability) {
        // nextDouble lies in [0, 1), so a probability of 0 or less never succeeds and 1 or more
        // always does.
        return random.nextDouble() < probability;
    }

    public long nextLong() {
        return random.nextLong();
    }

    public int betweenInclusive(int minInclusive, int maxInclusive) {
        if (minInclusive > maxInclusive) throw new IllegalArgumentException("Minimum exceeds maximum");
        // For example, 2 to 4 draws nextInt(3), giving 0 to 2, then adds 2.
        return minInclusive + random.nextInt(maxInclusive - minInclusive + 1);
    }

    public long betweenInclusive(long minInclusive, long maxInclusive) {
        if (minInclusive > maxInclusive) throw new IllegalArgumentException("Minimum exceeds maximum");
        if (minInclusive == maxInclusive) return minInclusive;
        // When the range overflows a long, fall back to rejection sampling.
        long range = maxInclusive - minInclusive + 1L;
        // The range is positive when max minus min plus 1 fits in a long. The full span,
        // Long.MIN_VALUE to Long.MAX_VALUE, wraps to 0 and goes to the loop.
        if (range > 0L) return minInclusive + random.nextLong(range);
        long value;
        do value = random.nextLong();
        while (value < minInclusive || value > maxInclusive);
        return value;
    }

    public <T> List<T> shuffled(Collection<T> input) {
        List<T> result = new ArrayList<>(input);
        // Shuffles a copy, so the input collection is left untouched.
        Collections.shuffle(result, random);
        return result;
    }
}
