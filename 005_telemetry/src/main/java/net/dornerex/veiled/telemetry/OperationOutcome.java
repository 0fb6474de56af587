package net.dornerex.veiled.telemetry;

/// Final state of an operation or span. The names match the startup and client work outcomes,
/// which are mapped onto these with valueOf.
public enum OperationOutcome {
    COMPLETED,
    FAILED,
    TIMED_OUT,
    CANCELLED,
    STALE
}
