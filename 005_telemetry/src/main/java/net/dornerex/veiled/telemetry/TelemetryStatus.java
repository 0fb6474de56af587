/*
 * Immutable snapshot of telemetry counters, pending spool totals, last attempt and acceptance
 * times, the last failure text, the storage state, memory-pending count and backoff deadline.
 */
package net.dornerex.veiled.telemetry;

public record TelemetryStatus(
        String state,
        long admitted,
        long rejected,
        long persisted,
        long attempted,
        long accepted,
        long retries,
        long lost,
        long storageFailures,
        int pendingItems,
        long pendingBytes,
        long lastAttemptMillis,
        long lastAcceptedMillis,
        String lastFailure,
        String storageState,
        int memoryPendingItems,
        long backoffUntilMillis) {
    // Defaults the storage state, memory pending items and backoff fields.
    public TelemetryStatus(String state, long admitted, long rejected, long persisted,
            long attempted, long accepted, long retries, long lost, long storageFailures,
            int pendingItems, long pendingBytes, long lastAttemptMillis, long lastAcceptedMillis,
            String lastFailure) {
        // The shorter form supplies the literal UNINITIALIZED storage state, 0 memory pending
        // items and a backoff deadline of 0.
        this(state, admitted, rejected, persisted, attempted, accepted, retries, lost,
                storageFailures, pendingItems, pendingBytes, lastAttemptMillis, lastAcceptedMillis,
                lastFailure, "UNINITIALIZED", 0, 0);
    }
}
