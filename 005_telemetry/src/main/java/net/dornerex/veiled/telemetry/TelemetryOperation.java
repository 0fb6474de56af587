/*
 * Validates a measured operation and its span tree on construction. Context and spans are copied
 * first, then the trace, outcome, timing and schema checks run. After that, span identities are
 * checked and every span is walked up to the root. Any failure throws IllegalArgumentException or
 * NullPointerException.
 */
package net.dornerex.veiled.telemetry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/// Grouped measurement for a bounded operation with a mandatory trace.
public record TelemetryOperation(
        UUID id,
        long unixMillis,
        String category,
        Map<String, String> context,
        TelemetryNumbers numbers,
        TraceLink trace,
        long durationNanos,
        OperationOutcome outcome,
        List<OperationSpan> spans
) implements TelemetryRecord {
    /// Creates an operation record and validates its fields and span tree.
    public TelemetryOperation {
        // Copying first means later changes to the caller's map or list cannot bypass the checks
        // below.
        context = Map.copyOf(context);
        spans = List.copyOf(spans);
        Objects.requireNonNull(trace);
        Objects.requireNonNull(outcome);
        // The instance is discarded; it is built only for its constructor's checks.
        new OperationTiming(unixMillis, durationNanos);
        TelemetrySchema.validateOperation(id, unixMillis, category, context, numbers);
        // Capping at 256 spans bounds the quadratic ancestor walk below.
        if (spans.size() > 256) throw new IllegalArgumentException("Too many operation spans");

        // Spans must share the operation's trace id, must not reuse its span id, and must have
        // unique span ids; a non-null putIfAbsent result means a duplicate.
        var identities = new HashMap<String, OperationSpan>();
        for (var span : spans) {
            if (!span.trace().traceId().equals(trace.traceId())
                    || span.trace().spanId().equals(trace.spanId())
                    || identities.putIfAbsent(span.trace().spanId(), span) != null) {
                throw new IllegalArgumentException("Invalid span identity");
            }
        }
        // Every span must reach the root through parents that contain it, without cycles.
        for (var span : spans) {
            var visited = new HashSet<String>();
            var current = span;
            // Example: a span at offset 10 lasting 5 ends at 15, which fits a parent at 0 lasting
            // 20; a repeated parent id means a cycle.
            while (true) {
                var finish = current.startOffsetNanos() + current.durationNanos();
                var parentId = current.trace().parentSpanId();
                if (trace.spanId().equals(parentId)) {
                    if (finish > durationNanos) {
                        throw new IllegalArgumentException("Span exceeds operation duration");
                    }
                    break;
                }
                var parent = identities.get(parentId);
                if (parent == null || !visited.add(parentId)
                        || current.startOffsetNanos() < parent.startOffsetNanos()
                        || finish > parent.startOffsetNanos() + parent.durationNanos()) {
                    throw new IllegalArgumentException("Invalid operation span parent");
                }
                current = parent;
            }
        }
    }

    @Override
    public DeliveryPriority priority() {
        return DeliveryPriority.ROUTINE;
    }
}
