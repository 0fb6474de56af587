package net.dornerex.veiled.telemetry;

/// Delivery order of telemetry records. Declaration order is significant: spool and memory
/// entries sort ascending, so TERMINAL goes out first and ROUTINE is evicted first. The names are
/// persisted in spool file names.
public enum DeliveryPriority {
    TERMINAL,
    ERROR,
    ROUTINE
}
