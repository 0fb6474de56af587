/*
 * Records how many nanoseconds passed from a starting point until each step of opening a UI,
 * keeping only the first time per step, and exports them as named metrics. The baseline comes from
 * the clock at construction, from a Start captured earlier, or from a clock supplied by
 * same-package code. measurements flattens the marks into an immutable map and adds two derived
 * intervals.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Elapsed times from a starting point to each UI-opening milestone. */
public final class UiOpenTimings {
    private final LongSupplier clock;
    /**
     * Baseline in the clock's units; every mark subtracts it.
     */
    private final long started;

    /** Pairs a monotonic baseline with wall-clock time. */
    public record Start(long monotonicNanos, long unixMillis) { }

    /**
     * Capture this at input time and pass it to the Start constructor later, so time spent before
     * the timings object exists still counts.
     */
    public static Start captureStart() {
        return new Start(System.nanoTime(), System.currentTimeMillis());
    }

    public enum Milestone {
        REQUEST_SENT("input_to_request_nanos"),
        RESPONSE_ACCEPTED("input_to_response_nanos"),
        SCREEN_INSTALLED("input_to_screen_nanos"),
        BACKGROUND_EXTRACTED("input_to_background_nanos"),
        CONTENT_EXTRACTED("input_to_content_nanos"),
        MENU_BOUND("input_to_menu_nanos");

        private final String metric;
        Milestone(String metric) { this.metric = metric; }
    }

    /**
     * EnumMap iterates in declaration order, which sets the order in which measurements inserts
     * entries.
     */
    private final EnumMap<Milestone, Long> marks = new EnumMap<>(Milestone.class);

    public UiOpenTimings() {
        this(System::nanoTime);
    }

    /** Measures from a previously captured baseline. */
    public UiOpenTimings(Start start) {
        // Only the monotonic part of Start is used here; unixMillis is not read.
        this.clock = System::nanoTime;
        this.started = Objects.requireNonNull(start).monotonicNanos();
    }

    UiOpenTimings(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
        // The baseline is the clock's first reading; a clock returning 100 and then 350 records
        // 250 for the first mark.
        this.started = clock.getAsLong();
    }

    public void mark(Milestone milestone) {
        Objects.requireNonNull(milestone);
        // The first mark wins; later marks of the same milestone are ignored.
        if (marks.containsKey(milestone)) return;
        long elapsed = clock.getAsLong() - started;
        // A reading below the baseline throws instead of recording a negative time.
        if (elapsed < 0) throw new IllegalStateException("Non-monotonic clock");
        marks.put(milestone, elapsed);
    }

    public Map<String, Long> measurements() {
        LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        marks.forEach((milestone, nanos) -> result.put(milestone.metric, nanos));
        addInterval(result, "request_to_response_nanos", Milestone.REQUEST_SENT, Milestone.RESPONSE_ACCEPTED);
        addInterval(result, "background_to_content_nanos", Milestone.BACKGROUND_EXTRACTED, Milestone.CONTENT_EXTRACTED);
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order built above is not kept.
        return Map.copyOf(result);
    }

    private void addInterval(Map<String, Long> result, String metric, Milestone start, Milestone end) {
        Long startedAt = marks.get(start);
        Long endedAt = marks.get(end);
        // Emitted only when both ends were marked and the end is not earlier; request at 2,000 and
        // response at 9,500 give request_to_response_nanos of 7,500.
        if (startedAt != null && endedAt != null && endedAt >= startedAt) {
            result.put(metric, endedAt - startedAt);
        }
    }
}
