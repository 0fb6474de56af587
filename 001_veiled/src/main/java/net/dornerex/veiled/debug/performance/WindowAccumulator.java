/*
 * Accumulates durations for one reporting window into a count, total, maximum and power-of-two
 * histogram. drain returns those figures and resets them for the next window.
 */
package net.dornerex.veiled.debug.performance;

import java.util.Arrays;

final class WindowAccumulator {
    private final long[] buckets = new long[64];
    private long count;
    private long totalNanos;
    private long maximumNanos;

    synchronized void record(long nanos) {
        // Negative durations are dropped without affecting any figure.
        if (nanos < 0) return;
        count++;
        totalNanos += nanos;
        maximumNanos = Math.max(maximumNanos, nanos);
        // The bucket is the value's bit length, so bucket i holds values from 2^(i-1) up to 2^i -
        // 1. For example, 1 lands in bucket 1, 1000 in bucket 10, and 0 in bucket 0.
        int bucket = nanos == 0 ? 0 : 64 - Long.numberOfLeadingZeros(nanos);
        buckets[Math.min(63, bucket)]++;
    }

    synchronized PerformanceSnapshot.Metric drain() {
        PerformanceSnapshot.Metric result = new PerformanceSnapshot.Metric(count, totalNanos, maximumNanos, Arrays.stream(buckets).boxed().toList());
        maximumNanos = 0L;
        totalNanos = 0L;
        count = 0L;
        Arrays.fill(buckets, 0L);
        return result;
    }
}
