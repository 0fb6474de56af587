package net.dornerex.veiled.telemetry;

/// Where an incident was captured. The three terminal origins are delivered with TERMINAL
/// priority, user actions as ROUTINE and everything else as ERROR.
public enum CaptureOrigin {
    TERMINAL_INITIALIZATION_FAILURE,
    TERMINAL_CLIENT_CRASH,
    TERMINAL_SERVICE_FAILURE,
    HANDLED_FAILURE,
    WATCHDOG_SAMPLE,
    DIAGNOSTIC_SIGNAL,
    USER_ACTION
}
