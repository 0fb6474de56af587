/*
 * Decision counts sit in one AtomicLongArray with two slots per Decision: the even slot is legacy
 * or client, the odd slot is scoped. Each Interval owns 65 duration slots: slot 0 is the
 * nanosecond sum, and slots 1–64 are buckets by bit length. drain reports only the change since
 * the previous drain, keeping last-seen values in plain arrays that only the synchronized drain
 * touches.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;

/** Atomic event counts and bounded log2 duration histograms; recording never formats strings. */
public final class VoiceTelemetry {
    public enum Interval { SOLVE_QUEUE, SOLVE_EXECUTION, SOLVE_APPLY, ENDPOINT_AGE, GEOMETRY_AGE, AUDIO_CALLBACK }
    public enum Decision {
        MICROPHONE_ALLOWED, MICROPHONE_MUTED, MICROPHONE_NON_TRANSMITTING,
        MICROPHONE_MISSING_ENDPOINT_DENY, MICROPHONE_ALLOWED_MISSING_CONTRIBUTION,
        MICROPHONE_ALLOWED_STALE_CONTRIBUTION, MICROPHONE_ALLOWED_PENDING_ACOUSTICS,
        MUTED, NON_TRANSMITTING, MISSING_ENDPOINT_ALLOW, MISSING_ENDPOINT_DENY,
        ROOM_ALLOW, ROOM_DENY, NON_PROXIMITY_ALLOW, NON_PROXIMITY_DENY,
        PROXIMITY_ALLOW, PROXIMITY_DENY, SOLVE_ACCEPTED, SOLVE_STALE_GENERATION,
        SOLVE_STALE_GEOMETRY, SOLVE_ABSENT_SPEAKER, SOLVE_CANCELLED, SOLVE_FAILED
    }
    private static final AtomicLongArray decisions = new AtomicLongArray(Decision.values().length * 2);
    private static final AtomicLongArray durations = new AtomicLongArray(Interval.values().length * 65);
    private static final long[] previousDecisions = new long[decisions.length()];
    private static final long[] previousDurations = new long[durations.length()];
    private VoiceTelemetry() {}
    public static void count(Decision decision, boolean scoped) {
        // Example: ROOM_DENY has ordinal 12, so a scoped count lands in slot 25.
        decisions.incrementAndGet(decision.ordinal() * 2 + (scoped ? 1 : 0));
    }
    public static void record(Interval interval, long nanos) {
        // Negative durations are dropped.
        if (nanos < 0L) return;
        int offset = interval.ordinal() * 65;
        durations.addAndGet(offset, nanos);
        // Zero goes to bucket 0, and otherwise the bucket is the bit length of nanos. For example,
        // 1000 ns has 10 bits, so bucket 10 and slot offset+11. The sum and the bucket are updated
        // separately, so a concurrent drain can see one without the other.
        durations.incrementAndGet(offset + 1 + Math.min(63, nanos == 0L ? 0 : 64 - Long.numberOfLeadingZeros(nanos)));
    }
    public static synchronized List<TelemetryObservation> drain() {
        ArrayList<TelemetryObservation> result = new ArrayList<>();
        for (Decision decision : Decision.values()) {
            for (int scope = 0; scope < 2; scope++) {
                int index = decision.ordinal() * 2 + scope;
                // The delta since the last drain is computed and the baseline moved forward. Zero
                // deltas produce no observation.
                long current = decisions.get(index); long delta = current - previousDecisions[index]; previousDecisions[index] = current;
                if (delta != 0L) result.add(TelemetryObservation.info("voice.decision.window", Map.of("decision", decision.name(), "scope", scope == 1 ? "scoped" : "legacy_or_client"), new TelemetryNumbers(Map.of("count", delta), Map.of())));
            }
        }
        for (Interval interval : Interval.values()) {
            // The sum delta is taken first. The bucket deltas that follow add up to the interval's
            // count for this window.
            HashMap<String, Long> numbers = new HashMap<>(); int offset = interval.ordinal() * 65; long sum = durations.get(offset); numbers.put("sum_nanos", sum - previousDurations[offset]); previousDurations[offset] = sum; long count = 0L;
            for (int bucket = 0; bucket < 64; bucket++) { int index = offset + 1 + bucket; long current = durations.get(index); long delta = current - previousDurations[index]; previousDurations[index] = current; count += delta; numbers.put("duration_bucket_" + bucket, delta); }
            numbers.put("count", count);
            // An interval is reported only when its count or its sum changed in this window.
            if (count != 0L || numbers.get("sum_nanos") != 0L) result.add(TelemetryObservation.info("voice.interval.window", Map.of("interval", interval.name(), "histogram_schema", "log2_ns_v1", "boundary", "approximate_cumulative"), new TelemetryNumbers(numbers, Map.of())));
        }
        return result;
    }
}
