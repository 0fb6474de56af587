package net.dornerex.veiled.debug.performance;

import java.util.List;
import java.util.Map;

/**
 * @param execution execution time per stage
 * @param queueWait time waiting before execution per stage
 * @param wall wall-clock time per stage
 */
public record PerformanceSnapshot(
        Map<PerformanceStage, Metric> execution,
        Map<PerformanceStage, Metric> queueWait,
        Map<PerformanceStage, Metric> wall,
        List<StartupTrace.Snapshot> startups,
        Map<PerformanceCounter, Long> counters,
        List<PublicationReport> publications,
        Map<PerformanceGauge, Long> gauges
) {
    /**
     * Creates a snapshot without publications or gauges.
     */
    public PerformanceSnapshot(
            Map<PerformanceStage, Metric> execution,
            Map<PerformanceStage, Metric> queueWait,
            Map<PerformanceStage, Metric> wall,
            List<StartupTrace.Snapshot> startups,
            Map<PerformanceCounter, Long> counters
    ) {
        // Publications and gauges are empty.
        this(execution, queueWait, wall, startups, counters, List.of(), Map.of());
    }

    /**
     * The copies make the snapshot immutable; Map.copyOf and List.copyOf throw on null
     * collections, keys or values.
     */
    public PerformanceSnapshot {
        execution = Map.copyOf(execution);
        queueWait = Map.copyOf(queueWait);
        wall = Map.copyOf(wall);
        startups = List.copyOf(startups);
        counters = Map.copyOf(counters);
        publications = List.copyOf(publications);
        gauges = Map.copyOf(gauges);
    }

    /**
     * Bucket {@code i} contains durations less than {@code 2^i} nanoseconds
     * and not less than {@code 2^(i - 1)} nanoseconds; bucket 0 holds zero.
     */
    public record Metric(long count, long totalNanos, long maximumNanos, List<Long> histogram) {
        public Metric {
            histogram = List.copyOf(histogram);
        }

        /**
         * Returns an upper bound on the value at the given rank, not an exact duration.
         */
        public long percentile(double fraction) {
            if (count == 0) {
                return 0;
            }
            // The rank is ceil(count * fraction), at least 1. With 20 samples, 0.95 targets the
            // 19th; if that falls in bucket 10, the result is 1023 ns.
            long target = Math.max(1, (long) Math.ceil(count * fraction));
            long seen = 0;
            for (int i = 0; i < histogram.size(); i++) {
                seen += histogram.get(i);
                if (seen >= target) {
                    // 1L << 63 would overflow, so bucket 63 reports Long.MAX_VALUE.
                    return i >= 63 ? Long.MAX_VALUE : (1L << i) - 1;
                }
            }
            // Reached only when the buckets sum to less than count, as when the sums were read
            // while recording continued.
            return maximumNanos;
        }
    }
}
