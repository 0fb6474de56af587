/*
 * Tallies frame intervals between drains. Every valid interval adds to a count and a time total
 * for its coverage state, and the two active states also feed a duration histogram, a maximum and,
 * when a target budget is given, over-budget totals. drain() copies every tally into an immutable
 * Window and resets them, so each Window covers the intervals since the previous drain.
 */
package net.dornerex.veiled.debug.client;

import java.util.Arrays;

/** Accumulates frame intervals by coverage state and drains them as windows. */
public final class FrameWindowAccumulator {
    public enum Coverage {
        ACTIVE_WORLD, ACTIVE_UI, TRANSITION, LOADING, PAUSED, UNFOCUSED, MINIMIZED, UNKNOWN
    }

    /**
     * counts and elapsed are indexed by Coverage ordinal.
     */
    private final long[] counts = new long[Coverage.values().length];
    private final long[] elapsed = new long[Coverage.values().length];
    private final long[] upperBounds;
    /**
     * Holds one more bucket than there are bounds; the last counts active intervals above the
     * largest bound.
     */
    private final long[] buckets;
    private long activeFrames;
    private long activeNanos;
    private long maximumActiveNanos;
    private long budgetedFrames;
    private long budgetedNanos;
    private long overBudgetFrames;
    private long excessBudgetNanos;
    /**
     * Counts add calls rejected for bad arguments; those intervals touch no other tally.
     */
    private long invalidIntervals;

    public FrameWindowAccumulator(long[] durationUpperBoundsNanos) {
        // Cloned so the caller cannot change the bounds after they are validated. An empty array
        // is accepted and gives a single bucket.
        upperBounds = durationUpperBoundsNanos.clone();
        long previous = 0L;
        for (long bound : upperBounds) {
            // Bounds must be strictly increasing and positive, so {0} or {10, 10} throw.
            if (bound <= previous)
                throw new IllegalArgumentException("Bounds must increase and be positive");
            previous = bound;
        }
        buckets = new long[upperBounds.length + 1];
    }

    // Every coverage state counts elapsed time; only active states feed the histogram and budget statistics.
    public void add(long intervalNanos, Coverage coverage, long targetBudgetNanos,
                    long allowedOvershootNanos) {
        if (intervalNanos <= 0 || coverage == null || targetBudgetNanos < 0
                || allowedOvershootNanos < 0) { invalidIntervals++; return; }
        counts[coverage.ordinal()]++;
        elapsed[coverage.ordinal()] += intervalNanos;
        if (coverage != Coverage.ACTIVE_WORLD && coverage != Coverage.ACTIVE_UI) return;
        activeFrames++;
        activeNanos += intervalNanos;
        maximumActiveNanos = Math.max(maximumActiveNanos, intervalNanos);
        // Bounds are inclusive. For bounds {10, 20}: 10 is found at index 0 and goes to bucket 0;
        // 15 returns -2 and goes to bucket 1; 25 returns -3 and goes to bucket 2.
        int found = Arrays.binarySearch(upperBounds, intervalNanos);
        buckets[found >= 0 ? found : -found - 1]++;
        // A zero target means no budget, so budget statistics skip this frame.
        if (targetBudgetNanos == 0) return;
        budgetedFrames++;
        budgetedNanos += intervalNanos;
        // Saturates at Long.MAX_VALUE instead of overflowing.
        long threshold = targetBudgetNanos > Long.MAX_VALUE - allowedOvershootNanos
                ? Long.MAX_VALUE : targetBudgetNanos + allowedOvershootNanos;
        // With budget 16 ms and overshoot 2 ms, 17 ms is not over budget; 20 ms is, and adds 4 ms
        // of excess measured from the budget, not from the threshold.
        if (intervalNanos > threshold) {
            overBudgetFrames++;
            excessBudgetNanos += intervalNanos - targetBudgetNanos;
        }
    }

    /**
     * The Window constructor clones the arrays before they are zeroed, so the returned window is
     * unaffected by the reset.
     */
    public Window drain() {
        Window result = new Window(counts, elapsed, upperBounds, buckets, activeFrames, activeNanos,
                maximumActiveNanos, budgetedFrames, budgetedNanos, overBudgetFrames, excessBudgetNanos,
                invalidIntervals);
        Arrays.fill(counts, 0);
        Arrays.fill(elapsed, 0);
        Arrays.fill(buckets, 0);
        activeFrames = activeNanos = maximumActiveNanos = 0;
        budgetedFrames = budgetedNanos = overBudgetFrames = excessBudgetNanos = invalidIntervals = 0;
        return result;
    }

    public record Window(long[] countByCoverage, long[] nanosByCoverage, long[] durationUpperBoundsNanos,
                         long[] activeDurationBuckets, long activeFrames, long activeNanos,
                         long maximumActiveNanos, long budgetedFrames, long budgetedNanos,
                         long overBudgetFrames, long excessBudgetNanos, long invalidIntervals) {
        /**
         * Arrays are copied on the way in and on every accessor call, so neither the accumulator
         * nor a reader can change a Window.
         */
        public Window {
            countByCoverage = countByCoverage.clone();
            nanosByCoverage = nanosByCoverage.clone();
            durationUpperBoundsNanos = durationUpperBoundsNanos.clone();
            activeDurationBuckets = activeDurationBuckets.clone();
        }
        @Override public long[] countByCoverage() { return countByCoverage.clone(); }
        @Override public long[] nanosByCoverage() { return nanosByCoverage.clone(); }
        @Override public long[] durationUpperBoundsNanos() { return durationUpperBoundsNanos.clone(); }
        @Override public long[] activeDurationBuckets() { return activeDurationBuckets.clone(); }
    }
}
