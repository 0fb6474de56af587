package net.dornerex.veiled.telemetry;

/// Travels with an event through the Sentry client to DurableTransport: the priority the record
/// is spooled under, and the receipt (nullable) completed once it is persisted.
record ExportHint(DeliveryPriority priority, TelemetryRuntime.PersistenceReceipt persistence) {
}
