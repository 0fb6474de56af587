/*
 * Process-wide collector of timing, counter, gauge and publication data, with two views of the
 * same records. Each record call feeds a cumulative Metric, read through snapshot and cleared by
 * reset, and usually a window accumulator as well, which drainWindows empties on each export.
 * Counters are kept the same way: a cumulative adder plus an export CounterWindow. Startup traces
 * and publication reports are held in bounded queues of 32. Finished operations go to separate
 * queues that drainCompletedOperations empties. Queue and gauge state is guarded by the instance
 * lock; the per-stage adders are updated without it.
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
import java.util.function.Supplier;

public final class PerformanceRegistry {

    /**
     * Single shared instance that callers write to and read from.
     */
    public static final PerformanceRegistry shared = new PerformanceRegistry ();

    /**
     * Lock-free latency aggregate: a count, a sum, a maximum and a power-of-two histogram of
     * nanosecond samples.
     */
    public static final class Metric {

        private final LongAdder count = new LongAdder ();
        private final LongAdder total = new LongAdder ();
        private final LongAccumulator maximum = new LongAccumulator (Long::max, 0L);
        /**
         * Bucket 0 holds zero; bucket i holds values from 2^(i-1) up to 2^i - 1.
         */
        private final LongAdder[] buckets = new LongAdder[64];

        private Metric () {
            for (int i = 0; i < buckets.length; i++) buckets[i] = new LongAdder ();
        }

        public void record (long nanos) {
            // Negative durations are dropped entirely, so count, total, maximum and histogram stay
            // consistent with each other.
            if (nanos < 0L) return;
            count.increment ();
            total.add (nanos);
            maximum.accumulate (nanos);
            // The index is the bit length of the value, for example 1000 ns has 10 significant
            // bits and lands in bucket 10 (512 to 1023).
            buckets[Math.min (63, nanos == 0L ? 0 : 64 - Long.numberOfLeadingZeros (nanos))].increment ();
        }

        public long count () {
            return count.sum ();
        }

        public long totalNanos () {
            return total.sum ();
        }

        public long maximumNanos () {
            return maximum.get ();
        }

        PerformanceSnapshot.Metric snapshot () {
            return new PerformanceSnapshot.Metric (
                    count (), totalNanos (), maximumNanos (),
                    Arrays.stream (buckets).map (LongAdder::sum).toList ());
        }
    }

    /**
     * The cumulative maps are volatile and are swapped whole by reset, so unlocked record calls
     * see either the old map or the new one.
     */
    private volatile EnumMap<PerformanceStage, Metric> execution =
            initialized (PerformanceStage.class, Metric::new);
    private volatile EnumMap<PerformanceStage, Metric> queue =
            initialized (PerformanceStage.class, Metric::new);
    private volatile EnumMap<PerformanceStage, Metric> wall =
            initialized (PerformanceStage.class, Metric::new);
    /**
     * Window accumulators are never replaced; drainWindows empties them in place for each export
     * interval.
     */
    private final EnumMap<PerformanceStage, WindowAccumulator> executionWindows =
            initialized (PerformanceStage.class, WindowAccumulator::new);
    private final EnumMap<PerformanceStage, WindowAccumulator> queueWindows =
            initialized (PerformanceStage.class, WindowAccumulator::new);
    private final EnumMap<PerformanceStage, WindowAccumulator> wallWindows =
            initialized (PerformanceStage.class, WindowAccumulator::new);
    /**
     * Apply waits and result ages exist only as windows; no cumulative metric is kept for them.
     */
    private final EnumMap<PerformanceStage, WindowAccumulator> applyWindows =
            initialized (PerformanceStage.class, WindowAccumulator::new);
    private final EnumMap<PerformanceStage, WindowAccumulator> ageWindows =
            initialized (PerformanceStage.class, WindowAccumulator::new);
    private volatile EnumMap<PerformanceCounter, LongAdder> counters =
            initialized (PerformanceCounter.class, LongAdder::new);
    /**
     * Separate from the cumulative counters so that draining for export leaves the running totals
     * intact.
     */
    private final EnumMap<PerformanceCounter, CounterWindow> exportCounters =
            initialized (PerformanceCounter.class, CounterWindow::new);
    /**
     * The last 32 startup traces, with the oldest evicted, as reported by snapshot.
     */
    private final ArrayDeque<StartupTrace.Snapshot> traces = new ArrayDeque<> ();
    private final ArrayDeque<PublicationReport> publications = new ArrayDeque<> ();
    /**
     * Finished operations awaiting export; they are capped at 32 and are not evicted, so extra
     * entries are counted as lost.
     */
    private final ArrayDeque<StartupTrace.Snapshot> completedStartups = new ArrayDeque<> ();
    private final ArrayDeque<CompletedPublication> completedPublications = new ArrayDeque<> ();
    private final EnumMap<PerformanceGauge, Long> gauges = new EnumMap<> (PerformanceGauge.class);
    /**
     * Per-owner contributions whose sum becomes the gauge value.
     */
    private final EnumMap<PerformanceGauge, Map<String, Long>> ownedGauges =
            new EnumMap<> (PerformanceGauge.class);

    public synchronized void gauge (PerformanceGauge gauge, long value) {
        gauges.put (gauge, value);
    }

    public synchronized void gauge (PerformanceGauge gauge, String owner, long value) {
        Map<String, Long> values = ownedGauges.computeIfAbsent (gauge, ignored -> new HashMap<> ());
        // Zero removes the owner instead of storing a zero entry; with owners at 5 and 3 the gauge
        // is 8, and setting the first to 0 leaves 3.
        if (value == 0L) values.remove (owner);
        else values.put (owner, value);
        gauges.put (gauge, values.values ().stream ().mapToLong (Long::longValue).sum ());
    }

    public synchronized void retainPublication (PublicationReport report) {
        // A report for the same map and revision is removed first, so a replacement never causes
        // another report to be evicted.
        publications.removeIf (value -> value.mapId ().equals (report.mapId ())
                && value.revision () == report.revision ());
        // At 32 reports the oldest is dropped; a replaced report moves to the newest position.
        if (publications.size () == 32) publications.removeFirst ();
        publications.addLast (report);
    }

    public synchronized void navigationArtifactBytes (String mapId, long revision, long bytes) {
        Optional<PublicationReport> report = publications.stream ()
                .filter (value -> value.mapId ().equals (mapId) && value.revision () == revision)
                .findFirst ();
        // Stores a copy with the byte count through retainPublication; nothing happens if no
        // report for that map and revision is retained.
        report.ifPresent (value -> retainPublication (value.withArtifactBytes (bytes)));
    }

    /**
     * One finished publication as handed to export; the report is null when none was retained for
     * that map and revision.
     */
    public record CompletedPublication (
            PublicationReport report,
            long revision,
            long startedUnixMillis,
            long durationNanos,
            ObservedOperationIdentity identity,
            StartupOutcome outcome
    ) {}

    public synchronized void publicationFinished (String mapId, long revision,
                                                 long startedUnixMillis, long wallNanos,
                                                 ObservedOperationIdentity identity,
                                                 StartupOutcome outcome) {
        PublicationReport report = publications.stream ()
                .filter (value -> value.mapId ().equals (mapId) && value.revision () == revision)
                .findFirst ()
                .orElse (null);
        // Only a completed outcome marks the retained report committed with its wall time; other
        // outcomes leave it unchanged.
        if (report != null && outcome == StartupOutcome.COMPLETED) {
            report = report.committed (wallNanos);
            retainPublication (report);
        }
        // When the export queue is full, the new entry is dropped and counted as lost, and queued
        // entries are kept.
        if (completedPublications.size () == 32) {
            add (PerformanceCounter.COMPLETED_OPERATION_EXPORT_LOST, 1L);
        } else completedPublications.addLast (new CompletedPublication (
                report, revision, startedUnixMillis, wallNanos, identity, outcome));
    }

    /**
     * Starts from the veiled.performance.detailed system property, which is true only when it is
     * set to true, ignoring case; the setter can change it later.
     */
    private volatile boolean detailed = Boolean.getBoolean ("veiled.performance.detailed");

    /**
     * Builds an EnumMap with a fresh value for every constant, so the get calls in the record
     * methods find an entry for each key.
     */
    private static <E extends Enum<E>, V> EnumMap<E, V> initialized (Class<E> type, Supplier<V> factory) {
        EnumMap<E, V> result = new EnumMap<> (type);
        for (E key : type.getEnumConstants ()) result.put (key, factory.get ());
        return result;
    }

    public void add (PerformanceCounter counter, long amount) {
        // Negative amounts are ignored, so the cumulative and export counts always receive the
        // same additions.
        if (amount < 0L) return;
        this.counters.get (counter).add (amount);
        this.exportCounters.get (counter).add (amount);
    }

    public void record (PerformanceStage stage, long nanos) {
        this.execution.get (stage).record (nanos);
        this.executionWindows.get (stage).record (nanos);
    }

    public void recordQueueWait (PerformanceStage stage, long nanos) {
        this.queue.get (stage).record (nanos);
        this.queueWindows.get (stage).record (nanos);
    }

    public void recordWall (PerformanceStage stage, long nanos) {
        this.wall.get (stage).record (nanos);
        this.wallWindows.get (stage).record (nanos);
    }

    public void recordApplyWait (PerformanceStage stage, long nanos) {
        this.applyWindows.get (stage).record (nanos);
    }

    public void recordResultAge (PerformanceStage stage, long nanos) {
        this.ageWindows.get (stage).record (nanos);
    }

    public record Windows (
            Map<PerformanceStage, PerformanceSnapshot.Metric> execution,
            Map<PerformanceStage, PerformanceSnapshot.Metric> queueWait,
            Map<PerformanceStage, PerformanceSnapshot.Metric> wall,
            Map<PerformanceStage, PerformanceSnapshot.Metric> applyWait,
            Map<PerformanceStage, PerformanceSnapshot.Metric> resultAge,
            Map<PerformanceCounter, Long> counters,
            Map<PerformanceGauge, Long> gauges,
            long sampledUnixMillis
    ) {
        public Windows {
            execution = Map.copyOf (execution);
            queueWait = Map.copyOf (queueWait);
            wall = Map.copyOf (wall);
            applyWait = Map.copyOf (applyWait);
            resultAge = Map.copyOf (resultAge);
            counters = Map.copyOf (counters);
            gauges = Map.copyOf (gauges);
        }
    }

    /**
     * Takes the peak heap sample first, so the exported gauges include a current value.
     */
    public synchronized Windows drainWindows () {
        samplePeakHeap ();
        EnumMap<PerformanceCounter, Long> counts = new EnumMap<> (PerformanceCounter.class);
        // Each counter window is reset as it is read, so the next drain starts from zero.
        exportCounters.forEach ((counter, window) -> counts.put (counter, window.drain ()));
        return new Windows (
                drain (executionWindows), drain (queueWindows), drain (wallWindows),
                drain (applyWindows), drain (ageWindows), counts,
                gauges, System.currentTimeMillis ());
    }

    private static Map<PerformanceStage, PerformanceSnapshot.Metric> drain (
            EnumMap<PerformanceStage, WindowAccumulator> source) {
        EnumMap<PerformanceStage, PerformanceSnapshot.Metric> result =
                new EnumMap<> (PerformanceStage.class);
        source.forEach ((stage, window) -> result.put (stage, window.drain ()));
        return result;
    }

    /**
     * Returns the live cumulative metric; a reference kept across reset belongs to the replaced
     * map and stops receiving records.
     */
    public Metric metric (PerformanceStage stage) {
        return this.execution.get (stage);
    }

    public boolean detailed () {
        return this.detailed;
    }

    public void detailed (boolean detailed) {
        this.detailed = detailed;
    }

    synchronized void retain (StartupTrace.Snapshot trace) {
        // The trace history rotates, while the export queue rejects new entries when full, the
        // same rule as publicationFinished.
        if (traces.size () == 32) traces.removeFirst ();
        traces.addLast (trace);
        if (completedStartups.size () == 32) add (PerformanceCounter.COMPLETED_OPERATION_EXPORT_LOST, 1L);
        else completedStartups.addLast (trace);
    }

    public record CompletedOperations (
            List<StartupTrace.Snapshot> startups,
            List<CompletedPublication> publications
    ) {}

    public synchronized CompletedOperations drainCompletedOperations () {
        // Copying and clearing under one lock means an entry finished in between is neither lost
        // nor exported twice.
        CompletedOperations result = new CompletedOperations (
                List.copyOf (completedStartups), List.copyOf (completedPublications));
        completedStartups.clear ();
        completedPublications.clear ();
        return result;
    }

    /**
     * Replaces the cumulative metrics and counters and clears the trace and report history;
     * windows, export counters, gauges and the completed queues are left as they are.
     */
    public synchronized void reset () {
        this.execution = initialized (PerformanceStage.class, Metric::new);
        this.queue = initialized (PerformanceStage.class, Metric::new);
        this.wall = initialized (PerformanceStage.class, Metric::new);
        this.counters = initialized (PerformanceCounter.class, LongAdder::new);
        traces.clear ();
        publications.clear ();
    }

    private static Map<PerformanceStage, PerformanceSnapshot.Metric> copy (EnumMap<PerformanceStage, Metric> source) {
        EnumMap<PerformanceStage, PerformanceSnapshot.Metric> result = new EnumMap<> (PerformanceStage.class);
        // Each metric reads its adders one after another, so a record running at the same moment
        // may show up in some fields and not in others.
        source.forEach ((stage, metric) -> result.put (stage, metric.snapshot ()));
        return result;
    }

    /**
     * Counters are summed at read time and every collection is copied, so the snapshot does not
     * change after it is returned.
     */
    public synchronized PerformanceSnapshot snapshot () {
        samplePeakHeap ();
        EnumMap<PerformanceCounter, Long> counts = new EnumMap<> (PerformanceCounter.class);
        counters.forEach ((key, value) -> counts.put (key, value.sum ()));
        return new PerformanceSnapshot (
                copy (this.execution), copy (this.queue), copy (this.wall),
                List.copyOf (traces), counts, List.copyOf (publications), Map.copyOf (gauges)
        );
    }

    private void samplePeakHeap () {
        // Adds up each heap pool's own peak usage; those peaks need not have happened at the same
        // moment.
        long peakHeap = ManagementFactory.getMemoryPoolMXBeans ().stream ()
                .filter (pool -> pool.getType () == MemoryType.HEAP)
                .mapToLong (pool -> pool.getPeakUsage ().getUsed ())
                .sum ();
        gauges.put (PerformanceGauge.PEAK_HEAP_BYTES, peakHeap);
    }
}
