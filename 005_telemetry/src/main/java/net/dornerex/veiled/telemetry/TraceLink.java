/*
 * Immutable trace identity: a non-nil UUID trace id and 16-hex-digit span ids linking a span to
 * its parent. root starts a new trace without a parent, and child keeps the trace id while making
 * the current span the parent of a freshly drawn span.
 */
package net.dornerex.veiled.telemetry;

import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record TraceLink(UUID traceId, String spanId, String parentSpanId) {

    private static final Pattern SPAN = Pattern.compile("[0-9a-f]{16}");

    /**
     * Rejects a nil trace id, a malformed or all-zero span, and a span that names itself as
     * parent; a null parent marks a root.
     */
    public TraceLink {
        Objects.requireNonNull(traceId);
        if (traceId.getMostSignificantBits() == 0 && traceId.getLeastSignificantBits() == 0) {
            throw new IllegalArgumentException("Empty trace identity");
        }
        validateSpan(spanId);
        if (parentSpanId != null) validateSpan(parentSpanId);
        if (spanId.equals(parentSpanId)) throw new IllegalArgumentException("Self-parented span");
    }

    public static TraceLink root() {
        return new TraceLink(UUID.randomUUID(), nextSpan(), null);
    }

    public TraceLink child() {
        String child;
        do {
            // A new span is drawn until it differs from the current one, which the constructor
            // would reject as self-parented.
            child = nextSpan();
        } while (child.equals(spanId));
        return new TraceLink(traceId, child, spanId);
    }

    private static String nextSpan() {
        // toHexDigits on a long yields 16 lowercase hex digits, matching SPAN; an all-zero result
        // would fail validation.
        return HexFormat.of().toHexDigits(UUID.randomUUID().getLeastSignificantBits());
    }

    private static void validateSpan(String value) {
        if (value == null || !SPAN.matcher(value).matches() || value.equals("0000000000000000")) {
            throw new IllegalArgumentException("Invalid span identity");
        }
    }
}
