/*
 * Sends recap events to telemetry as info observations, each named by its event and tagged with a
 * reason.
 */
package net.dornerex.veiled.client.recap;

import java.util.Locale;
import java.util.Map;

import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;

public final class RecapDiagnostics {
    public enum Event {
        DEFERRED, PRESENTATION, RETRY, REFERENCE_MISSING,
        TEMPLATE_INVALID, TOOLTIP_LAYOUT
    }

    public enum Reason {
        RETURN, CONTENT, DESTINATION, CONNECTION, ROLE, TERM, TEMPLATE,
        REBUILT, CACHED
    }

    private RecapDiagnostics() {
    }

    /**
     * Builds the name from the lowercased event: DEFERRED becomes client.recap.deferred. A failed
     * submit is counted through schemaRejected() and not rethrown.
     */
    public static void record(Event event, Enum<?> reason, long count) {
        try {
            TelemetryHub.submit(TelemetryObservation.info(
                    "client.recap." + event.name().toLowerCase(Locale.ROOT),
                    Map.of("reason", reason.name()),
                    new TelemetryNumbers(Map.of("count", count), Map.of())));
        } catch (RuntimeException | LinkageError failure) {
            TelemetryHub.schemaRejected();
        }
    }
}
