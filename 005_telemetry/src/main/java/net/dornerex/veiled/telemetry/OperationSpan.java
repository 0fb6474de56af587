package net.dornerex.veiled.telemetry;

import java.util.Objects;

/// One timed stage inside a TelemetryOperation. The start offset is relative to the operation
/// start; TelemetryOperation checks that the span lies inside its parent.
public record OperationSpan(TraceLink trace, String stage, long startOffsetNanos, long durationNanos,
                            OperationOutcome outcome, TelemetryNumbers numbers) {
    public OperationSpan {
        Objects.requireNonNull(trace);
        Objects.requireNonNull(stage);
        Objects.requireNonNull(outcome);
        Objects.requireNonNull(numbers);
        if (startOffsetNanos < 0 || durationNanos < 0) {
            throw new IllegalArgumentException("Invalid operation span timing");
        }
    }
}
