/*
 * Builds error reports for one session. Ordinary errors pass through an IncidentAdmission keyed by
 * a fingerprint of failure point and throwable, and refused ones produce no report. A client-crash
 * report is built at most once per instance, and later attempts are counted as dropped.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.dornerex.veiled.debug.client.ClientFlightRecorder;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticReport;
import net.dornerex.veiled.debug.client.IncidentAdmission;
import net.dornerex.veiled.debug.client.SanitizedFailure;

final class ClientDiagnosticIncidentCapture {
    final IncidentAdmission admission = new IncidentAdmission();
    private final UUID session;
    private final AtomicLong dropped;
    private boolean crashReported;

    ClientDiagnosticIncidentCapture(UUID session, AtomicLong dropped) {
        this.session = session;
        this.dropped = dropped;
    }

    /**
     * Returns null when admission refuses. The context supplier runs only after admission, and the
     * report carries snapshots of the recorder and the UI history.
     */
    DiagnosticReport capture(
            DiagnosticFailurePoint point,
            Throwable failure,
            long now,
            Supplier<Map<String, String>> context,
            ClientDiagnosticObservation.Observation observed
    ) {
        if (!admitError(point, failure, now)) {
            return null;
        }
        return new DiagnosticReport(UUID.randomUUID(), session, System.currentTimeMillis(), now,
                DiagnosticReport.Kind.ERROR, point, SanitizedFailure.capture(failure), 0L, 0L,
                context.get(), observed.recorder().snapshot(), null, observed.history().snapshot());
    }

    /**
     * Synchronized so that concurrent crash paths produce exactly one report. It uses the given
     * environment map and an empty recorder snapshot instead of gathering live context.
     */
    synchronized DiagnosticReport terminal(Throwable failure, long now, Map<String, String> environment) {
        if (crashReported) {
            dropped.incrementAndGet();
            return null;
        }
        crashReported = true;
        return new DiagnosticReport(UUID.randomUUID(), session, System.currentTimeMillis(), now,
                DiagnosticReport.Kind.ERROR, DiagnosticFailurePoint.CLIENT_CRASH,
                SanitizedFailure.capture(failure), 0L, 0L, environment,
                new ClientFlightRecorder.Snapshot(List.of(), List.of()));
    }

    private boolean admitError(DiagnosticFailurePoint point, Throwable failure, long now) {
        return admission.acquire(IncidentAdmission.fingerprint(point, failure), now);
    }
}
