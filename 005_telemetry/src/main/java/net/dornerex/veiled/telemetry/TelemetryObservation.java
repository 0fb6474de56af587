package net.dornerex.veiled.telemetry;

import java.util.Map;
import java.util.UUID;

/// Routine information. It is never treated as an incident.
public record TelemetryObservation(
        UUID id,
        long unixMillis,
        String category,
        Map<String, String> context,
        TelemetryNumbers numbers
) implements TelemetryRecord {
    /// Creates a routine observation record.
    public TelemetryObservation {
        // The copy is taken before validation, so the checks see the same map that gets stored;
        // later changes to the caller's map have no effect. Map.copyOf rejects a null map, key or
        // value.
        context = Map.copyOf(context);
        TelemetrySchema.validateObservation(id, unixMillis, category, context, numbers);
    }

    @Override
    public DeliveryPriority priority() {
        return DeliveryPriority.ROUTINE;
    }

    /// Creates a routine record with the current wall-clock time.
    public static TelemetryObservation info(String category, Map<String, String> context) {
        return info(category, context, TelemetryNumbers.EMPTY);
    }

    /// Creates a routine record with numerical context and the current wall-clock time.
    public static TelemetryObservation info(String category, Map<String, String> context,
                                            TelemetryNumbers numbers) {
        // Each call gets a new random id and the current time, so two calls with equal arguments
        // still give distinct records.
        return new TelemetryObservation(
                UUID.randomUUID(), System.currentTimeMillis(), category, context, numbers);
    }
}
