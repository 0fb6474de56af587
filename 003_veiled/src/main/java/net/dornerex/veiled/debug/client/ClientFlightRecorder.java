/*
 * Keeps fixed-size ring buffers of recent frame intervals and work spans, and flags stalls.
 * frame() measures the gap since the previous eligible frame of the same workload and stores it.
 * It reports a Stall once warmup is done and the gap passes both the absolute threshold and the
 * multiplier times the running baseline; otherwise the gap feeds the baseline. snapshot() copies
 * the buffers oldest first while holding the instance monitor, which every recording method also
 * holds.
 */
package net.dornerex.veiled.debug.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Retains recent client timing evidence and identifies abnormally late frames.
 *
 * <p>Frames that are not stalls teach the baseline, while a frame that is both slow in absolute
 * terms and slow relative to the baseline is excluded from it.</p>
 */
public final class ClientFlightRecorder {
    /**
     * Number of intervals averaged before stall checks start; during warmup the baseline is an
     * exact running mean.
     */
    public static final int BASELINE_WARMUP_INTERVALS = 8;
    // After warmup, the baseline moves by only a fraction of each difference so sustained
    // degradation is adopted slowly.
    private static final int BASELINE_SMOOTHING_DIVISOR = 16;
    /**
     * Cached values() arrays, used to map stored ordinals back to enum constants when a snapshot
     * is built.
     */
    private static final DiagnosticStage[] STAGES = DiagnosticStage.values();
    private static final DiagnosticWorkload[] WORKLOADS = DiagnosticWorkload.values();

    /**
     * Parallel frame arrays: index i across all three describes one frame, with the workload
     * stored as an ordinal.
     */
    private final long[] frameStarts;
    private final long[] frameDurations;
    private final int[] frameWorkloads;
    /**
     * Parallel span arrays, laid out the same way, with the stage stored as an ordinal.
     */
    private final int[] spanStages;
    private final long[] spanStarts;
    private final long[] spanDurations;
    private final long[] spanUnits;
    private final long slowFrameNanos;
    private final double relativeMultiplier;
    /**
     * Each next index is the slot the next write fills, and each count stops at capacity; together
     * they locate the oldest retained entry.
     */
    private int frameNext;
    private int frameCount;
    private int spanNext;
    private int spanCount;
    /**
     * Continuity state: the time and workload of the last eligible frame, meaningful only while
     * hasPreviousFrame is set.
     */
    private boolean hasPreviousFrame;
    private long previousFrameNanos;
    private DiagnosticWorkload previousFrameWorkload;

    /**
     * baselineSamples counts warmup intervals up to the warmup limit; baselineNanos is the integer
     * baseline estimate.
     */
    private int baselineSamples;
    private long baselineNanos;

    public record Frame(long startedNanos, long durationNanos, DiagnosticWorkload workload) {
        public Frame(long startedNanos, long durationNanos) {
            this(startedNanos, durationNanos, DiagnosticWorkload.WORLD);
        }
    }

    public record Span(DiagnosticStage stage, long startedNanos, long durationNanos, long units) {}

    public record Snapshot(List<Frame> frames, List<Span> spans) {
        public Snapshot {
            frames = List.copyOf(frames);
            spans = List.copyOf(spans);
        }
    }

    public record Stall(long intervalNanos, long baselineNanos) {}

    public ClientFlightRecorder(int frameCapacity, int spanCapacity, long slowFrameNanos, double relativeMultiplier) {
        // A zero-length array could not hold even one entry, so the first write would index out of
        // bounds.
        if (frameCapacity <= 0 || spanCapacity <= 0) {
            throw new IllegalArgumentException("Timing capacities must be positive");
        }
        if (slowFrameNanos <= 0L) {
            throw new IllegalArgumentException("The slow-frame threshold must be positive");
        }
        // A multiplier below one would let frames faster than the baseline count as relatively
        // slow.
        if (!Double.isFinite(relativeMultiplier) || relativeMultiplier < 1.0D) {
            throw new IllegalArgumentException("The relative multiplier must be finite and at least one");
        }
        frameStarts = new long[frameCapacity];
        frameDurations = new long[frameCapacity];
        frameWorkloads = new int[frameCapacity];
        spanStages = new int[spanCapacity];
        spanStarts = new long[spanCapacity];
        spanDurations = new long[spanCapacity];
        spanUnits = new long[spanCapacity];
        this.slowFrameNanos = slowFrameNanos;
        this.relativeMultiplier = relativeMultiplier;
    }

    /**
     * Records a work span; invalid values are ignored rather than throwing.
     */
    public synchronized void span(DiagnosticStage stage, long startedNanos, long durationNanos, long units) {
        // Invalid spans return silently. Once the ring is full, the newest span overwrites the
        // oldest and spanCount stays at capacity.
        if (stage == null || durationNanos <= 0L || units < 0L) return;
        spanStages[spanNext] = stage.ordinal();
        spanStarts[spanNext] = startedNanos;
        spanDurations[spanNext] = durationNanos;
        spanUnits[spanNext] = units;
        spanNext = advance(spanNext, spanStages.length);
        if (spanCount < spanStages.length) spanCount++;
    }

    /**
     * Records a frame of the {@link DiagnosticWorkload#WORLD} workload.
     */
    public Optional<Stall> frame(long nowNanos, boolean eligible) {
        return frame(nowNanos, eligible, DiagnosticWorkload.WORLD);
    }

    /**
	 * Learns frame cadence only within one contiguous, detector-eligible workload.
	 *
	 * <p>An ineligible frame or a change of workload breaks continuity and clears the baseline,
	 * so the next frame only starts a new interval.</p>
	 */
    public Optional<Stall> frame(long nowNanos, boolean eligible, DiagnosticWorkload workload) {
        synchronized (this) {
		// An ineligible frame clears continuity and the baseline, so no interval is ever measured
		// across it.
		if (!eligible || workload == null) { resetContinuity(); return Optional.empty(); }
		// A workload change also restarts, so intervals from different workloads never share one
		// baseline.
		if (hasPreviousFrame && previousFrameWorkload != workload) resetContinuity();
		// The first frame after a reset only sets the reference time; measuring starts with the
		// next call.
		if (!hasPreviousFrame) { previousFrameNanos = nowNanos; previousFrameWorkload = workload; hasPreviousFrame = true; return Optional.empty(); }
            long startedNanos = previousFrameNanos;
            long interval = nowNanos - startedNanos;
            previousFrameNanos = nowNanos;
            // A zero or negative gap, where nowNanos does not pass the previous time, is not
            // stored and resets the baseline; nowNanos still becomes the new reference.
            if (interval <= 0L) { baselineSamples = 0; baselineNanos = 0L; return Optional.empty(); }
            frameStarts[frameNext] = startedNanos;
            frameDurations[frameNext] = interval;
		frameWorkloads[frameNext] = workload.ordinal();
            frameNext = advance(frameNext, frameStarts.length);
            if (frameCount < frameStarts.length) frameCount++;
        // Example: with a 16,000,000 ns baseline, a slowFrameNanos of 50,000,000 and a multiplier
        // of 3, a 60,000,000 ns gap stalls because it passes both tests. A 40,000,000 ns gap fails
        // the absolute test. The baseline is positive here because only positive intervals are
        // learned.
        boolean stalled = baselineSamples >= BASELINE_WARMUP_INTERVALS
            && interval >= slowFrameNanos
            && (double) interval / baselineNanos >= relativeMultiplier;
            // A stall is returned without being learned, so one long frame does not raise the
            // baseline for later checks.
            if (stalled) return Optional.of(new Stall(interval, baselineNanos));
            learnBaseline(interval);
            return Optional.empty();
        }
    }

    public Snapshot snapshot() {
        RawSnapshot retained;
        synchronized (this) { retained = capture(); }
        return retained.snapshot();
    }

    /** Breaks frame continuity so the next interval is not measured across the gap. */
    public synchronized void suspend() {
        resetContinuity();
    }

    private void resetContinuity() {
        hasPreviousFrame = false;
        baselineSamples = 0;
        baselineNanos = 0L;
    }

    /**
     * Example: warmup intervals of 16, 18 and 14 ms move the baseline to 16, 17 and 16 ms. After
     * eight samples, a 32 ms interval against a 16 ms baseline adds only 1 ms.
     */
    private void learnBaseline(long interval) {
        if (baselineSamples < BASELINE_WARMUP_INTERVALS) {
            baselineSamples++;
            baselineNanos += (interval - baselineNanos) / baselineSamples;
        } else {
            baselineNanos += (interval - baselineNanos) / BASELINE_SMOOTHING_DIVISOR;
        }
    }

    /**
     * Each buffer is copied into a new array ordered oldest to newest, so later writes cannot
     * change a snapshot.
     */
    private RawSnapshot capture() {
        return new RawSnapshot(copy(frameStarts, frameNext, frameCount), copy(frameDurations, frameNext, frameCount),
		copy(frameWorkloads, frameNext, frameCount),
                copy(spanStages, spanNext, spanCount), copy(spanStarts, spanNext, spanCount),
                copy(spanDurations, spanNext, spanCount), copy(spanUnits, spanNext, spanCount));
    }

    /**
     * Wraps to zero at capacity without a modulo; with capacity 4 the index goes 2, 3, 0.
     */
    private static int advance(int index, int capacity) { return index + 1 == capacity ? 0 : index + 1; }

    private static long[] copy(long[] source, int next, int count) {
        long[] result = new long[count];
        copyRing(source, result, source.length, next, count);
        return result;
    }

    private static int[] copy(int[] source, int next, int count) {
        int[] result = new int[count];
        copyRing(source, result, source.length, next, count);
        return result;
    }

    /**
     * The oldest entry sits count slots behind next. The copy runs from there to the array end,
     * then continues from index 0. Example: capacity 5, next 2 and count 5 give start 2, so slots
     * 2 to 4 are copied, then slots 0 to 1. Before the ring fills, next equals count, so the
     * second copy is empty. Object parameters let System.arraycopy serve both the long and the int
     * arrays.
     */
    private static void copyRing(Object source, Object result, int capacity, int next, int count) {
        int start = next - count;
        if (start < 0) start += capacity;
        int first = Math.min(count, capacity - start);
        System.arraycopy(source, start, result, 0, first);
        System.arraycopy(source, 0, result, first, count - first);
    }
    
    /** Copied ring buffer contents, turned into records outside the recorder's lock. */
    private record RawSnapshot(long[] frameStarts, long[] frameDurations, int[] frameWorkloads,
                               int[] spanStages, long[] spanStarts,
                               long[] spanDurations, long[] spanUnits) {
        Snapshot snapshot() {
            ArrayList<Frame> frames = new ArrayList<>(frameStarts.length);
            for (int i = 0; i < frameStarts.length; i++) {
                frames.add(new Frame(frameStarts[i], frameDurations[i], WORKLOADS[frameWorkloads[i]]));
            }
            ArrayList<Span> spans = new ArrayList<>(spanStarts.length);
            for (int i = 0; i < spanStarts.length; i++) {
                spans.add(new Span(STAGES[spanStages[i]], spanStarts[i], spanDurations[i], spanUnits[i]));
            }
            return new Snapshot(frames, spans);
        }
    }

}
