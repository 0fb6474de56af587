/*
 * Identifies a traced operation by its own id, a trace id shared across a tree, and a span linked
 * to an optional parent span. The root method starts a new tree, and child derives a descendant in
 * the same trace.
 */
package net.dornerex.veiled.debug.performance;

import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

public record ObservedOperationIdentity (
        UUID operationId,
        UUID traceId,
        String spanId,
        String parentSpanId
) {

    public ObservedOperationIdentity {
        Objects.requireNonNull (operationId);
        Objects.requireNonNull (traceId);
        // A span must be 16 lowercase hex digits and not all zeros; a parent, when given, must be
        // valid and must differ from the span.
        if (!validSpan (spanId) || parentSpanId != null
                && (!validSpan (parentSpanId) || parentSpanId.equals (spanId)))
            throw new IllegalArgumentException ("Invalid operation trace");
    }

    public static ObservedOperationIdentity root () {
        return new ObservedOperationIdentity (UUID.randomUUID (), UUID.randomUUID (), span (), null);
    }

    public ObservedOperationIdentity child () {
        String child;
        // Retries until the new span differs from this one, because the constructor rejects a
        // parent equal to the span.
        do child = span ();
        while (child.equals (spanId));
        return new ObservedOperationIdentity (UUID.randomUUID (), traceId, child, spanId);
    }

    private static boolean validSpan (String value) {
        return value != null && value.matches ("[0-9a-f]{16}") && !value.equals ("0000000000000000");
    }

    private static String span () {
        // HexFormat renders the random low 64 bits as 16 lowercase hex digits, the form the span
        // check expects.
        return HexFormat.of ().toHexDigits (UUID.randomUUID ().getLeastSignificantBits ());
    }
}
