package net.dornerex.veiled.telemetry;

import java.util.Map;
import java.util.UUID;

/// Plain telemetry record.
/// @see TelemetryObservation
/// @see TelemetryOperation
/// @see DeliveryPriority
public sealed interface TelemetryRecord
        permits TelemetryIncident, TelemetryObservation, TelemetryOperation {
    /// Returns the record identifier.
    ///
    /// @return unique identifier
    UUID id();

    /// Returns the wall-clock timestamp.
    ///
    /// @return milliseconds since Unix epoch
    /// @see System#currentTimeMillis()
    long unixMillis();

    /// Returns the type-specific category.
    ///
    /// @return category key
    /// @see TelemetrySchema
    String category();

    /// Returns string context.
    ///
    /// @return immutable string context map
    Map<String, String> context();

    /// Returns numerical context.
    ///
    /// @return numeric context
    /// @see TelemetryNumbers
    TelemetryNumbers numbers();

    /// Returns the delivery priority of this record.
    ///
    /// @return delivery priority
    /// @see DeliveryPriority
    DeliveryPriority priority();
}
