/*
 * Immutable incident report that validates and defensively copies its collections and attachment
 * on construction. The shorter constructors derive the incident kind and capture origin from the
 * category string and the failure_point context entry. The origin alone decides the delivery
 * priority the mailbox sorts by.
 */
package net.dornerex.veiled.telemetry;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record TelemetryIncident(UUID id, long unixMillis, String category, Level level, IncidentKind kind, CaptureOrigin origin, Map<String, String> context, TelemetryNumbers numbers, List<String> grouping, List<Failure> failures, TraceLink trace, byte[] attachment) implements TelemetryRecord {
	public enum Level { INFO, WARNING, ERROR }
	public record Frame(String className, String method, String fileName, int line) {}
	/**
	 * Frames are copied before the checks, which allow at most 128 frames, names of up to 256
	 * characters, and file names without path separators.
	 */
	public record Failure(String type, List<Frame> frames) {
		public Failure {
			frames = List.copyOf(frames);
			if (type == null || type.length() > 256 || frames.size() > 128)
				throw new IllegalArgumentException("Invalid failure");
			for (var frame : frames) if (frame.className() == null || frame.className().length() > 256 || frame.method() == null || frame.method().length() > 256 || (frame.fileName() != null && (frame.fileName().length() > 256 || frame.fileName().contains("/") || frame.fileName().contains("\\")))) throw new IllegalArgumentException("Invalid failure frame");
		}
	}

	/**
	 * Older form that has no kind, origin or trace link: kind and origin are derived and the trace
	 * is null.
	 */
	public TelemetryIncident(UUID id, long unixMillis, String category, Level level, Map<String, String> context, TelemetryNumbers numbers, List<String> grouping, List<Failure> failures, byte[] attachment) {
		this(id, unixMillis, category, level, legacyKind(category), legacyOrigin(category, context), context, numbers, grouping, failures, null, attachment);
	}

	/**
	 * Shortest form, with no measurements and no grouping.
	 */
	public TelemetryIncident(UUID id, long unixMillis, String category, Level level, Map<String, String> context, List<Failure> failures, byte[] attachment) {
		this(id, unixMillis, category, level, context, TelemetryNumbers.EMPTY, List.of(), failures, attachment);
	}

	/**
	 * Copies are taken before checks, so the stored values are the ones validated. Grouping allows
	 * at most 8 entries, each either the literal default marker or 1 to 160 allowed characters;
	 * there can be at most 16 failures and an attachment of at most 1,048,576 bytes.
	 */
	public TelemetryIncident {
		Objects.requireNonNull(level);
		context = Map.copyOf(context);
		failures = List.copyOf(failures);
		TelemetrySchema.validateIncident(id, unixMillis, category, context, numbers);
		TelemetrySchema.incident(kind, origin, context, failures);
		grouping = List.copyOf(grouping);
		if (grouping.size() > 8 || grouping.stream().anyMatch(value -> !value.equals("{{ default }}") && !value.matches("[A-Za-z0-9_.:-]{1,160}")))
			throw new IllegalArgumentException("Invalid grouping");
		attachment = attachment == null ? null : attachment.clone();
		if (failures.size() > 16 || attachment != null && attachment.length > 1024 * 1024)
			throw new IllegalArgumentException("Incident exceeds limits");
	}

	/**
	 * Any category not listed here is treated as an ordinary error.
	 */
	private static IncidentKind legacyKind(String category) {
		return switch (category) {
			case "client.frame_stall" -> IncidentKind.FRAME_STALL;
			case "client.anomaly" -> IncidentKind.ANOMALY;
			case "client.manual" -> IncidentKind.USER_REPORT;
			case "client.test_upload" -> IncidentKind.CONNECTION_TEST;
			case "client.watchdog.stalled", "server.watchdog.stalled" -> IncidentKind.WATCHDOG;
			default -> IncidentKind.ERROR;
		};
	}

	/**
	 * For example, a non-listed category whose context has failure_point CLIENT_CRASH becomes
	 * TERMINAL_CLIENT_CRASH and therefore gets terminal priority.
	 */
	private static CaptureOrigin legacyOrigin(String category, Map<String, String> context) {
		return switch (legacyKind(category)) {
			case ERROR -> "CLIENT_CRASH".equals(context.get("failure_point")) ? CaptureOrigin.TERMINAL_CLIENT_CRASH : CaptureOrigin.HANDLED_FAILURE;
			case WATCHDOG -> CaptureOrigin.WATCHDOG_SAMPLE;
			case FRAME_STALL, ANOMALY -> CaptureOrigin.DIAGNOSTIC_SIGNAL;
			case USER_REPORT, CONNECTION_TEST -> CaptureOrigin.USER_ACTION;
		};
	}

	/**
	 * Terminal origins map to TERMINAL, which the mailbox admits only once.
	 */
	@Override public DeliveryPriority priority() {
		return switch (origin) {
			case TERMINAL_INITIALIZATION_FAILURE, TERMINAL_CLIENT_CRASH, TERMINAL_SERVICE_FAILURE -> DeliveryPriority.TERMINAL;
			case HANDLED_FAILURE, WATCHDOG_SAMPLE, DIAGNOSTIC_SIGNAL -> DeliveryPriority.ERROR;
			case USER_ACTION -> DeliveryPriority.ROUTINE;
		};
	}

	/**
	 * Returns a copy so callers cannot change the stored bytes.
	 */
	@Override public byte[] attachment() { return attachment == null ? null : attachment.clone(); }
}
