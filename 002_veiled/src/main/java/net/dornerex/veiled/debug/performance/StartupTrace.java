/*
 * Traces one match startup as a set of stages. begin stamps a stage's start and opens a JFR event.
 * finish or fail closes the stage, commits the event, records wall time in the registry and, in
 * detailed mode, keeps a span. complete ends any still-open stages with its own outcome and hands
 * one immutable snapshot to the registry. Every public method synchronizes on the trace because
 * all of them share the maps and flags.
 */
package net.dornerex.veiled.debug.performance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StartupTrace {
    private final PerformanceRegistry registry;
    private final UUID matchId;
    private final long revision;
    private final int participants;
    private final long started = System.nanoTime();
    /**
     * Maps each open stage to its System.nanoTime start; a stage is present only between begin and
     * its end.
     */
    private final EnumMap<PerformanceStage, Long> active = new EnumMap<>(PerformanceStage.class);
    private final EnumMap<PerformanceStage, PerformanceJfrEvent> events = new EnumMap<>(PerformanceStage.class);
    private final List<Span> spans = new ArrayList<>();
    private final Map<String, Long> counters = new LinkedHashMap<>();
    private boolean complete;
    private boolean success = true;

    public StartupTrace(PerformanceRegistry registry, UUID matchId, long revision, int participants) {
        this.registry = registry;
        this.matchId = matchId;
        this.revision = revision;
        this.participants = participants;
    }

    public synchronized void begin(PerformanceStage stage) {
        // A second begin on an open stage is ignored, so the first start time wins; nothing starts
        // after completion.
        if (complete || active.containsKey(stage)) return;
        active.put(stage, System.nanoTime());
        var event = new PerformanceJfrEvent();
        event.stage = stage.name();
        event.begin();
        events.put(stage, event);
    }

    public synchronized void finish(PerformanceStage stage) {
        end(stage, true);
    }

    public synchronized void fail(PerformanceStage stage, Throwable error) {
        end(stage, false);
        // The failure flag is set even when the stage was never begun, so the final snapshot still
        // reports failure.
        success = false;
    }

    private void end(PerformanceStage stage, boolean ok) {
        Long start = active.remove(stage);
        // Ending a stage that is not open does nothing, so an extra finish or fail is harmless.
        if (start == null || complete) return;
        long duration = System.nanoTime() - start;
        var event = events.remove(stage);
        event.outcome = ok ? "success" : "failure";
        event.end();
        if (event.shouldCommit()) {
            event.commit();
        }
        registry.recordWall(stage, duration);
        // Spans are only recorded when detailed mode is active.
        if (registry.detailed() && spans.size() < 256) spans.add(new Span(stage, start - started, duration, ok));
    }

    public synchronized void counter(String name, long value) {
        // Once 32 names are stored, further calls are dropped, including updates to names already
        // present.
        if (!complete && counters.size() < 32) counters.put(name, value);
    }

    public synchronized void complete() {
        complete(true);
    }

    public synchronized void complete(boolean ok) {
        if (complete) return;
        // The keys are copied first because end removes entries from active during the loop.
        for (var stage : List.copyOf(active.keySet())) end(stage, ok);
        complete = true;
        // The snapshot succeeds only if no stage failed earlier and ok is true.
        registry.retain(new Snapshot(matchId, revision, participants, System.nanoTime() - started, success && ok, spans, counters));
    }

    public record Span(PerformanceStage stage, long startOffsetNanos, long wallDurationNanos, boolean success) {
    }

    public record Snapshot(
            UUID matchId,
            long mapRevision,
            int participants,
            long wallDurationNanos,
            boolean success,
            List<Span> spans,
            Map<String, Long> counters
    ) {
        /**
         * Copies both collections so that later changes to the trace's own list and map never
         * reach a retained snapshot.
         */
        public Snapshot {
            spans = List.copyOf(spans);
            counters = Map.copyOf(counters);
        }
    }
}
