package net.dornerex.veiled.server.connection.network;

/** Outcome of admitting a request: admitted, deferred for a number of ticks, or from an obsolete connection. */
public sealed interface AdmissionDecision {
    record Admitted() implements AdmissionDecision {}
    /**
     * The delay is counted in server ticks.
     */
    record Deferred(int retryAfterTicks) implements AdmissionDecision {}
    record ObsoleteConnection() implements AdmissionDecision {}
}
