package net.dornerex.veiled.telemetry;

/// What an incident reports. Each kind allows only certain capture origins (see TelemetrySchema).
public enum IncidentKind {
    ERROR,
    FRAME_STALL,
    ANOMALY,
    WATCHDOG,
    USER_REPORT,
    CONNECTION_TEST
}
