/*
 * Immutable audit row holding tick, round, phase name, event type and payload.
 */
package net.dornerex.veiled.debug;

public record AuditEntry(
        long tick,
        int round,
        String phase,
        String type,
        String data) {
}
