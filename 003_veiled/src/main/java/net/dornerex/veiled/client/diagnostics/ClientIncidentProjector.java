/*
 * Turns a client DiagnosticReport into a TelemetryIncident. The public project entry points check
 * the attachment size and then build the incident, while terminal builds one for the crash
 * boundary with no attachment or trace. Both paths go through incident, which copies the report's
 * context, adds fixed keys and optional fields, and gathers measurements. It also reverses the
 * order of causes and frames, and maps the report kind to the incident kind, capture origin, level
 * and fingerprint list.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticReport;
import net.dornerex.veiled.telemetry.CaptureOrigin;
import net.dornerex.veiled.telemetry.IncidentKind;
import net.dornerex.veiled.telemetry.TelemetryIncident;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TraceLink;

public final class ClientIncidentProjector {

	private ClientIncidentProjector() {}

	public static TelemetryIncident project(
			final DiagnosticReport report,
			final byte[] jfr) {
		// Delegates with a null trace link, so the incident carries no trace.
		return project(report, jfr, null);
	}

	public static TelemetryIncident project(
			final DiagnosticReport report,
			final byte[] jfr,
			final TraceLink trace) {
		// The attachment must hold 1 to 1048576 bytes (1 MiB). Null, empty or larger arrays are
		// rejected before any projection work, so a 2 MiB recording throws here.
		if (jfr == null || jfr.length == 0 || jfr.length > 1048576)
			throw new IllegalArgumentException("Diagnostic attachment has an invalid size");
		
		return incident(report, jfr, trace);
	}

	static TelemetryIncident terminal(final DiagnosticReport report) {
		// Only the client crash boundary may be projected without an attachment. This path passes
		// null for both the attachment and the trace.
		if (report.failurePoint() != DiagnosticFailurePoint.CLIENT_CRASH)
			throw new IllegalArgumentException("Terminal projection requires the client crash boundary");
		
		return incident(report, null, null);
	}

	private static TelemetryIncident incident(
			final DiagnosticReport report,
			final byte[] jfr,
			final TraceLink trace) {
		// Keys put after this copy replace any entries of the same name that came from the
		// report's own context.
		final var context = new HashMap<>(report.context());
		context.put("component", "client");
		context.put("schema", Integer.toString(3));
		
		context.put("diagnostic_session", report.diagnosticSession().toString());
		context.put("fingerprint", report.fingerprint());
		// Optional report fields add their key only when present, so a missing key means the
		// report held null.
		if (report.signal() != null)
			context.put("signal", report.signal().name());
		if (report.failurePoint() != null)
			context.put("failure_point", report.failurePoint().name());
		
		final var measurements = new HashMap<String, Long>();
		measurements.put("frame_interval_nanos", report.frameIntervalNanos());
		measurements.put("baseline_nanos", report.baselineNanos());
		if (report.detectorKind() != null)
			context.put("detector_kind", report.detectorKind().name());
		// A budget of zero or less counts as no budget, and then neither the measurement nor the
		// sustained_evidence marker is added.
		if (report.targetBudgetNanos() > 0)
			measurements.put("target_budget_nanos", report.targetBudgetNanos());
		if (report.targetBudgetNanos() > 0)
			context.put("sustained_evidence", "OVER_BUDGET");
		
		final var failures = new ArrayList<TelemetryIncident.Failure>();
		if (report.failure() != null) {
			final var causes = report.failure().causes();
			// Causes are read from last to first, and so are the frames inside each cause. The
			// output order is therefore reversed: causes [A, B, C] become failures [C, B, A].
			for (var causeIndex = causes.size() - 1; causeIndex >= 0; --causeIndex) {
				final var cause = causes.get(causeIndex);
				final var frames = new ArrayList<TelemetryIncident.Frame>();
				for (var frameIndex = cause.frames().size() - 1; frameIndex >= 0; --frameIndex) {
					final var frame = cause.frames().get(frameIndex);
					frames.add(new TelemetryIncident.Frame(
							frame.declaringClass(),
							frame.method(),
							frame.sourceFile(),
							frame.line()));
				}
				
				failures.add(new TelemetryIncident.Failure(cause.type(), frames));
			}
			
			// stack_truncated is set only when the report carries a failure.
			context.put("stack_truncated", Boolean.toString(report.failure().truncated()));
		}
		
		// Each of these switch expressions covers every report kind with no default. Adding a kind
		// therefore fails to compile until all three switches handle it.
		final var kind = switch (report.kind()) {
		case FRAME_STALL -> IncidentKind.FRAME_STALL;
		case ANOMALY -> IncidentKind.ANOMALY;
		case ERROR -> IncidentKind.ERROR;
		case MANUAL -> IncidentKind.USER_REPORT;
		case TEST_UPLOAD -> IncidentKind.CONNECTION_TEST;
		};
		final var origin = switch (report.kind()) {
		case FRAME_STALL, ANOMALY -> CaptureOrigin.DIAGNOSTIC_SIGNAL;
		// For ERROR, the origin depends on the failure point name: CLIENT_CRASH gives
		// TERMINAL_CLIENT_CRASH, and any other name gives HANDLED_FAILURE.
		case ERROR -> report.failurePoint().name().equals("CLIENT_CRASH") ? CaptureOrigin.TERMINAL_CLIENT_CRASH
				: CaptureOrigin.HANDLED_FAILURE;
		case MANUAL, TEST_UPLOAD -> CaptureOrigin.USER_ACTION;
		};
		
		// The event name is the kind in lower case under Locale.ROOT, so FRAME_STALL becomes
		// "client.frame_stall". ERROR reports get a three-part fingerprint built from the failure
		// point name, and every other kind uses the report's fingerprint alone.
		return new TelemetryIncident(
				report.id(), report.unixMillis(), "client." + report.kind().name().toLowerCase(Locale.ROOT),
				switch (report.kind()) {
				case FRAME_STALL, ANOMALY -> TelemetryIncident.Level.WARNING;
				case ERROR -> TelemetryIncident.Level.ERROR;
				case MANUAL, TEST_UPLOAD -> TelemetryIncident.Level.INFO;
				},
				kind,
				origin,
				context,
				new TelemetryNumbers(measurements, Map.of()),
				report.kind() == DiagnosticReport.Kind.ERROR ? List.of("client.error", report.failurePoint().name(), "{{ default }}")
						: List.of(report.fingerprint()),
				List.copyOf(failures),
				trace,
				jfr);
	}

}
