/*
 * Records timed stages of one match startup, opening a PerformanceJfrEvent alongside each stage.
 * begin opens a stage and finish or fail closes it. complete then closes any still-open stages
 * with the final outcome, seals the trace and hands a frozen Snapshot to the registry. After
 * sealing, every other mutator returns without effect. All public mutators synchronize on the
 * trace, and spans are capped at 256 and counters at 32 names.
 */
package net.dornerex.veiled.debug.performance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Mutable, bounded report for one startup. */
public final class StartupTrace {
    /**
     * One closed stage. startOffsetNanos is measured from the trace's own start, so a stage begun
     * 2 ms after construction has an offset of 2,000,000.
     */
    public record Span(PerformanceStage stage, long startOffsetNanos, long wallDurationNanos, StartupOutcome outcome, ObservedOperationIdentity identity) {
        public boolean success() { return outcome == StartupOutcome.COMPLETED; }
    }

    public record Snapshot(
            UUID matchId, long mapRevision, int participants, long wallDurationNanos, StartupOutcome outcome,
            List<Span> spans, Map<String, Long> counters, long startedUnixMillis,
            ObservedOperationIdentity identity, long omittedSpans
    ) {
        /**
         * Copies spans and counters into unmodifiable collections, so the retained snapshot no
         * longer shares the trace's mutable list and map.
         */
        public Snapshot { spans = List.copyOf(spans); counters = Map.copyOf(counters); }
        public boolean success() { return outcome == StartupOutcome.COMPLETED; }
    }

    private final PerformanceRegistry registry;
    private final UUID matchId;
    private final long startedUnixMillis = System.currentTimeMillis();
    /**
     * nanoTime base for every span offset and for the total wall duration passed to the snapshot.
     */
    private final long started = System.nanoTime();
    private final long revision;
    private final int participants;
    private final ObservedOperationIdentity identity = ObservedOperationIdentity.root();
    /**
     * Counts spans dropped after the 256-span cap was reached; this count is carried into the
     * snapshot.
     */
    private long omittedSpans;
    private record Active(long started, ObservedOperationIdentity identity) {}
    /**
     * At most one open interval per stage. Each interval gets a child of the trace's root
     * identity, which its span later carries.
     */
    private final EnumMap<PerformanceStage, Active> active = new EnumMap<>(PerformanceStage.class);
    private final EnumMap<PerformanceStage, PerformanceJfrEvent> events = new EnumMap<>(PerformanceStage.class);
    private final List<Span> spans = new ArrayList<>();
    private final Map<String, Long> counters = new LinkedHashMap<>();
    /**
     * Once set, begin, end, counter and complete all return without recording anything.
     */
    private boolean complete;
    /**
     * Cleared by fail and never reset, so a later COMPLETED outcome is downgraded to FAILED.
     */
    private boolean success = true;

    public StartupTrace(PerformanceRegistry registry, UUID matchId, long revision, int participants) {
        this.registry = registry; this.matchId = matchId; this.revision = revision; this.participants = participants;
    }

    public ObservedOperationIdentity identity() { return identity; }

    public synchronized void begin(PerformanceStage stage) {
        // A second begin of a stage that is already open keeps the original start time. A begin
        // after completion is ignored.
        if (complete || active.containsKey(stage)) return;
        active.put(stage, new Active(System.nanoTime(), identity.child()));
        PerformanceJfrEvent event = new PerformanceJfrEvent();
        event.stage = stage.name();
        event.begin();
        events.put(stage, event);
    }

    public synchronized void finish(PerformanceStage stage) { end(stage, StartupOutcome.COMPLETED); }
    /**
     * The error itself is not stored; only the FAILED span and the failure flag are recorded.
     */
    public synchronized void fail(PerformanceStage stage, Throwable error) { end(stage, StartupOutcome.FAILED); success = false; }

    private void end(PerformanceStage stage, StartupOutcome outcome) {
        Active interval = active.remove(stage);
        // A stage that was never begun, or was already ended, returns here without recording
        // anything.
        if (interval == null || complete) return;
        long start = interval.started();
        long duration = System.nanoTime() - start;
        PerformanceJfrEvent event = events.remove(stage);
        event.outcome = outcome.name();
        event.end();
        if (event.shouldCommit()) event.commit();
        registry.recordWall(stage, duration);
        // A stage begun 5,000 ns after the trace started and ended 1,200 ns later becomes a span
        // with offset 5,000 and duration 1,200. Past 256 spans only omittedSpans grows, but the
        // registry still receives the wall time.
        if (spans.size() < 256) spans.add(new Span(stage, start - started, duration, outcome, interval.identity()));
        else omittedSpans++;
    }

    public synchronized void counter(String name, long value) {
        // Repeating a name overwrites its value. Once 32 names exist no put happens at all, so
        // even an existing name stops being updated.
        if (!complete && counters.size() < 32) counters.put(name, value);
    }

    public synchronized void complete() { complete(true); }
    public synchronized void complete(boolean ok) { complete(ok ? StartupOutcome.COMPLETED : StartupOutcome.FAILED); }
    public synchronized void complete(StartupOutcome outcome) {
        if (complete) return;
        // Only a COMPLETED outcome is downgraded after a failure; outcomes such as TIMED_OUT or
        // CANCELLED are kept.
        if (!success && outcome == StartupOutcome.COMPLETED) outcome = StartupOutcome.FAILED;
        // Iterates over a copy because end removes from active. Every still-open stage is closed
        // with the final outcome.
        for (PerformanceStage stage : List.copyOf(active.keySet())) end(stage, outcome);
        complete = true;
        // Total duration runs from construction to this call, regardless of the individual stage
        // timings.
        registry.retain(new Snapshot(matchId, revision, participants, System.nanoTime() - started, outcome, spans, counters, startedUnixMillis, identity, omittedSpans));
    }
}
