/*
 * Collects per-stage timing histograms for execution, queue wait and wall time, plus counters,
 * gauges, startup traces and publication reports, and turns them into an immutable
 * PerformanceSnapshot. The record and add methods write lock-free into LongAdder-based objects
 * reached through volatile maps. The gauge, publication, trace, reset and snapshot methods
 * synchronize on the registry. reset installs fresh maps instead of clearing the old ones.
 */
package net.dornerex.veiled.debug.performance;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryType;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/**
 * Thread-safe per-stage performance observations for the current JVM
 * session. Hot-path recording only updates striped accumulators.
 */
public final class PerformanceRegistry {
    public static final PerformanceRegistry shared = new PerformanceRegistry();

    /**
     * Accumulator for one stage that holds a count, a total, a maximum and a 64-bucket
     * power-of-two histogram. The histogram layout is the one
     * PerformanceSnapshot.Metric.percentile reads.
     */
    public static final class Metric {
        private final LongAdder count = new LongAdder();
        private final LongAdder total = new LongAdder();
        /**
         * Starts at 0, so a metric with no records reports a maximum of 0.
         */
        private final LongAccumulator maximum = new LongAccumulator(Long::max, 0L);
        private final LongAdder[] buckets = new LongAdder[64];

        private Metric() {
            for (int i = 0; i < buckets.length; i++) {
                buckets[i] = new LongAdder();
            }
        }

        public void record(long nanos) {
            // Negative durations are dropped completely, so the count, total and histogram all
            // describe the same samples.
            if (nanos < 0) {
                return;
            }
            count.increment();
            total.add(nanos);
            maximum.accumulate(nanos);
            // The bucket is the bit length of nanos: 0 goes to bucket 0 and 1 to bucket 1. For
            // example, 5 (binary 101) goes to bucket 3, which covers 4 to 7 and which percentile
            // reports as 7.
            int bucket = Math.min(63, nanos == 0 ? 0 : 64 - Long.numberOfLeadingZeros(nanos));
            buckets[bucket].increment();
        }

        public long count() {
            return count.sum();
        }

        public long totalNanos() {
            return total.sum();
        }

        public long maximumNanos() {
            return maximum.get();
        }

        /**
         * Each adder is summed on its own without a lock, so a snapshot taken during recording may
         * show a count that differs slightly from the histogram total.
         */
        PerformanceSnapshot.Metric snapshot() {
            return new PerformanceSnapshot.Metric(count(), totalNanos(), maximumNanos(),
                    Arrays.stream(buckets).map(LongAdder::sum).toList());
        }
    }

    /**
     * These maps are volatile so that the maps installed by reset become visible to the
     * unsynchronized record and add calls.
     */
    private volatile EnumMap<PerformanceStage, Metric> execution = metrics();
    private volatile EnumMap<PerformanceStage, Metric> queue = metrics();
    private volatile EnumMap<PerformanceStage, Metric> wall = metrics();
    private volatile EnumMap<PerformanceCounter, LongAdder> counters = counters();
    /**
     * Startup traces and publication reports are each capped at 32, with the oldest dropped first,
     * and they are only accessed under the registry lock.
     */
    private final ArrayDeque<StartupTrace.Snapshot> traces = new ArrayDeque<>();
    private final ArrayDeque<PublicationReport> publications = new ArrayDeque<>();
    private final EnumMap<PerformanceGauge, Long> gauges = new EnumMap<>(PerformanceGauge.class);
    /**
     * Stores the per-owner contributions for gauges set through the owner overload; the matching
     * entry in gauges holds their sum.
     */
    private final EnumMap<PerformanceGauge, Map<String, Long>> ownedGauges = new EnumMap<>(PerformanceGauge.class);

    /**
     * Sets an absolute value. A later owner-based call for the same gauge overwrites it with the
     * owner sum.
     */
    public synchronized void gauge(PerformanceGauge gauge, long value) {
        gauges.put(gauge, value);
    }

    public synchronized void gauge(PerformanceGauge gauge, String owner, long value) {
        Map<String, Long> values = ownedGauges.computeIfAbsent(
                gauge, ignored -> new HashMap<>());
        // A zero value removes the owner so it stops contributing. For example, owners a=10 and
        // b=5 give 15, and a later a=0 leaves 5.
        if (value == 0) {
            values.remove(owner);
        } else {
            values.put(owner, value);
        }
        gauges.put(gauge, values.values().stream().mapToLong(Long::longValue).sum());
    }

    public synchronized void retainPublication(PublicationReport report) {
        // Removes any report with the same map id and revision, so an update keeps a single entry
        // and moves it to the newest position.
        publications.removeIf(value ->
                value.mapId().equals(report.mapId()) && value.revision() == report.revision());
        // After the duplicate is removed, the oldest report is evicted when the capacity of 32 is
        // reached.
        if (publications.size() == 32) {
            publications.removeFirst();
        }
        publications.addLast(report);
    }

    public synchronized void navigationArtifactBytes(String mapId, long revision, long bytes) {
        Optional<PublicationReport> report = publications.stream()
                .filter(value -> value.mapId().equals(mapId)
                        && value.revision() == revision)
                .findFirst();
        // A report that was already evicted or never retained is silently ignored. Otherwise the
        // updated copy goes through retainPublication, which re-enters the same monitor.
        report.ifPresent(value -> retainPublication(value.withArtifactBytes(bytes)));
    }

    public synchronized void publicationCommitted(String mapId, long revision, long wallNanos) {
        Optional<PublicationReport> report = publications.stream()
                .filter(value -> value.mapId().equals(mapId)
                        && value.revision() == revision)
                .findFirst();
        report.ifPresent(value -> retainPublication(value.committed(wallNanos)));
    }
    /**
     * Detailed mode starts from the veiled.performance.detailed system property and can be
     * switched at run time.
     */
    private volatile boolean detailed = Boolean.getBoolean("veiled.performance.detailed");

    private static EnumMap<PerformanceStage, Metric> metrics() {
        var result = new EnumMap<PerformanceStage, Metric>(PerformanceStage.class);
        for (PerformanceStage stage : PerformanceStage.values()) {
            result.put(stage, new Metric());
        }
        return result;
    }

    private static EnumMap<PerformanceCounter, LongAdder> counters() {
        var result = new EnumMap<PerformanceCounter, LongAdder>(PerformanceCounter.class);
        for (PerformanceCounter value : PerformanceCounter.values()) {
            result.put(value, new LongAdder());
        }
        return result;
    }

    /**
     * Negative amounts are ignored, so counters never decrease between resets.
     */
    public void add(PerformanceCounter counter, long amount) {
        if (amount >= 0) {
            counters.get(counter).add(amount);
        }
    }

    public void record(PerformanceStage stage, long nanos) {
        execution.get(stage).record(nanos);
    }

    public void recordQueueWait(PerformanceStage stage, long nanos) {
        queue.get(stage).record(nanos);
    }

    public void recordWall(PerformanceStage stage, long nanos) {
        wall.get(stage).record(nanos);
    }

    /**
     * Returns the live execution metric, not a copy. After reset, the returned object no longer
     * receives records.
     */
    public Metric metric(PerformanceStage stage) {
        return execution.get(stage);
    }

    public boolean detailed() {
        return detailed;
    }

    public void detailed(boolean value) {
        detailed = value;
    }

    synchronized void retain(StartupTrace.Snapshot trace) {
        if (traces.size() == 32) {
            traces.removeFirst();
        }
        traces.addLast(trace);
    }

    /**
     * Clears gauges and owned gauges together, so an owner sum cannot bring back old
     * contributions.
     */
    public synchronized void reset() {
        execution = metrics();
        queue = metrics();
        wall = metrics();
        counters = counters();
        traces.clear();
        publications.clear();
        gauges.clear();
        ownedGauges.clear();
    }

    private static Map<PerformanceStage, PerformanceSnapshot.Metric> copy(
            EnumMap<PerformanceStage, Metric> source) {
        var result = new EnumMap<PerformanceStage, PerformanceSnapshot.Metric>(PerformanceStage.class);
        source.forEach((stage, metric) -> result.put(stage, metric.snapshot()));
        return result;
    }

    public synchronized PerformanceSnapshot snapshot() {
        // Each snapshot recomputes the peak usage summed over all heap pools and stores it as a
        // gauge. Pools peak at different times, so the sum can exceed the heap use at any single
        // moment.
        long peakHeap = ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(pool -> pool.getType() == MemoryType.HEAP)
                .mapToLong(pool -> pool.getPeakUsage().getUsed())
                .sum();
        gauges.put(PerformanceGauge.PEAK_HEAP_BYTES, peakHeap);
        EnumMap<PerformanceCounter, Long> counts = new EnumMap<>(PerformanceCounter.class);
        counters.forEach((key, value) -> counts.put(key, value.sum()));
        // Everything is copied here and again in the PerformanceSnapshot constructor, which
        // detaches the snapshot from later recording.
        return new PerformanceSnapshot(copy(execution), copy(queue), copy(wall),
                List.copyOf(traces), counts, List.copyOf(publications), Map.copyOf(gauges));
    }
}
