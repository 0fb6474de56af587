/*
 * Holds the current flight recorder and UI history pair, hands out work tokens that carry timing,
 * trace and connection context for one operation, and turns a finished token into a recorder span,
 * a frame-stage sample and one telemetry operation. begin makes either a root token or a child
 * that inherits its parent's clock anchor, connection, context and trace. completeWork checks its
 * arguments, marks the token finished once, then validates attributes and measurements against
 * fixed allow-lists before submitting. reset swaps in a fresh Observation, while tokens begun
 * earlier keep writing into the one they captured.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.debug.client.ClientFlightRecorder;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.debug.client.UiHistory;
import net.dornerex.veiled.telemetry.OperationOutcome;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryOperation;
import net.dornerex.veiled.telemetry.TraceLink;

final class ClientDiagnosticObservation
{
	private static final int FRAME_CAPACITY = 2_048;
	private static final int SPAN_CAPACITY = 2_048;
	/**
	 * 50,000,000 ns is 50 ms; it is passed to the recorder as its slow-frame threshold.
	 */
	private static final long SLOW_FRAME_NANOS = 50_000_000;
	/**
	 * Each allowed UI attribute key maps to the only values it may carry; completeWork throws on
	 * any other key or value, which ends up counted as dropped.
	 */
	private static final Map<String, Set<String>> UI_OPEN_ATTRIBUTES = Map.of(
		"requested_surface", Set.of("book", "inventory", "shop", "setup"),
		"content_source", Set.of("cached", "pending"),
		"background_source", Set.of("fallback", "custom", "paper", "unknown"),
		"end_reason", Set.of("ready", "user_cancelled", "superseded", "scope_changed",
			"rejected", "timed_out", "failed")
	);
	/**
	 * Measurement keys accepted only for the UI_OPEN stage; RECAP_DECODE has its own two keys
	 * checked inline in completeWork.
	 */
	private static final Set<String> UI_OPEN_METRICS = Set.of(
		"input_to_request_nanos", "input_to_response_nanos", "input_to_screen_nanos",
		"input_to_background_nanos", "input_to_content_nanos", "input_to_menu_nanos",
		"request_to_response_nanos", "background_to_content_nanos"
	);

	record Observation(
		ClientFlightRecorder recorder,
		UiHistory history
	)
	{
		Observation()
		{
			this(new ClientFlightRecorder(
				FRAME_CAPACITY,
				SPAN_CAPACITY,
				SLOW_FRAME_NANOS,
				3.0
			), new UiHistory());
		}
	}

	/**
	 * Volatile so threads reading current() see the Observation that reset() installs, without
	 * locking.
	 */
	private volatile Observation observation = new Observation();

	Observation current()
	{
		return this.observation;
	}

	void reset()
	{
		this.observation = new Observation();
	}

	static final class WorkToken
	{
		final Observation observation;
		final long startedNanos;
		final long startedUnixMillis;
		/**
		 * finished lets completeWork act only once per token; errorRecorded likewise lets only the
		 * first error for the token be reported.
		 */
		private final AtomicBoolean finished = new AtomicBoolean();
		private final AtomicBoolean errorRecorded = new AtomicBoolean();
		final UUID operationId;
		final UUID parentOperationId;
		final ClientRoomSession.Token connection;
		final Map<String, String> context;
		final TraceLink trace;
		final long anchorNanos;
		final long anchorUnixMillis;

		WorkToken(
			Observation observation,
			ClientRoomSession.Token connection,
			Map<String, String> context,
			UUID operationId,
			WorkToken parent,
			UiOpenTimings.Start start
		)
		{
			this.observation = observation;
			this.startedNanos = start.monotonicNanos();
			// Children reuse the root's anchor pair so all tokens in one tree convert monotonic
			// time to wall time from one reference: anchor 5,000,000,000 ns at 1,000 ms, a child
			// starting at 5,250,000,000 ns gets 1,000 + 250 = 1,250 ms.
			this.anchorNanos = parent == null ? this.startedNanos : parent.anchorNanos;
			this.anchorUnixMillis = parent == null ? start.unixMillis() : parent.anchorUnixMillis;
			this.startedUnixMillis = this.anchorUnixMillis
				+ (this.startedNanos - this.anchorNanos) / 1_000_000L;
			this.connection = connection;
			// Map.copyOf gives an immutable map and throws on null keys or values.
			this.context = Map.copyOf(context);
			this.operationId = operationId;
			this.parentOperationId = parent == null ? null : parent.operationId;
			this.trace = parent == null ? TraceLink.root() : parent.trace.child();
		}

		boolean recordError()
		{
			// True only for the first caller; later calls return false so a token yields at most
			// one error report.
			return this.errorRecorded.compareAndSet(false, true);
		}

		Map<String, String> context()
		{
			HashMap<String, String> values = new HashMap<>(this.context);
			values.put("operation_id", this.operationId.toString());
			if(this.parentOperationId != null) values.put("parent_operation_id",
				this.parentOperationId.toString());
			values.put("connection_generation", Long.toString(this.connection.generation()));
			// Compares the token's connection with the session's current one, so work begun before
			// a reconnect is tagged stale_connection.
			values.put("work_origin", this.connection.equals(ClientRoomSession.token())
				? "current" : "stale_connection");
			return Map.copyOf(values);
		}
	}

	WorkToken begin(
		Observation observation,
		UUID operationId,
		UiOpenTimings.Start start,
		Map<String, String> context
	)
	{
		// Root token: binds the connection token present now, needs a non-null id and has no
		// parent, so it starts a new trace.
		return new WorkToken(observation, ClientRoomSession.token(), context,
			Objects.requireNonNull(operationId), null, start);
	}

	WorkToken begin(WorkToken parent)
	{
		// Child shares the parent's observation, connection and context but gets a fresh random id
		// and its own start time.
		return new WorkToken(parent.observation, parent.connection, parent.context,
			UUID.randomUUID(), parent, UiOpenTimings.captureStart());
	}

	static void completeWork(
		DiagnosticStage stage,
		WorkToken work,
		long units,
		WorkOutcome outcome,
		DiagnosticFailurePoint point,
		Throwable failure,
		Map<String, String> attributes,
		Map<String, Long> measurements,
		ClientFrameDiagnostics frames,
		AtomicLong dropped,
		Runnable recordError
	)
	{
		// Bad arguments throw before the finished flag is set, so a rejected call leaves the token
		// still completable; an outcome that records failure must name a failure point.
		if(units < 0 || outcome == null || outcome.recordsFailure() && point == null)
			throw new IllegalArgumentException("Invalid work completion");
		// Null work or stage is ignored silently; compareAndSet makes only the first completion of
		// a token count.
		if(work == null || stage == null || !work.finished.compareAndSet(false, true)) return;
		try
		{
			// The error callback runs only when a throwable is present and the outcome is one that
			// records failure.
			if(failure != null && outcome.recordsFailure()) recordError.run();
			long duration = System.nanoTime() - work.startedNanos;
			work.observation.recorder().span(stage, work.startedNanos, duration, units);
			// frames is null when the caller decided the token belongs to an older observation.
			if(frames != null) frames.recordStage(stage, duration, units);

			HashMap<String, String> values = new HashMap<>(work.context());
			// An unknown key or value throws here; the catch below counts it as dropped and
			// nothing is submitted.
			attributes.forEach((key, value) -> {
				if(!UI_OPEN_ATTRIBUTES.getOrDefault(key, Set.of()).contains(value))
					throw new IllegalArgumentException("Unknown UI diagnostic attribute");
				values.put(key, value);
			});
			values.put("stage", stage.name());
			// Only a COMPLETED outcome on a changed connection becomes STALE; other outcomes map
			// by name, so each WorkOutcome name must exist in OperationOutcome.
			boolean stale = !work.connection.equals(ClientRoomSession.token())
				&& outcome == WorkOutcome.COMPLETED;
			OperationOutcome recorded = stale ? OperationOutcome.STALE
				: OperationOutcome.valueOf(outcome.name());
			HashMap<String, Long> longValues = new HashMap<>();
			measurements.forEach((key, value) -> {
				// Example: UI_OPEN with request_to_response_nanos = 1200 is kept; the same key on
				// RECAP_DECODE, a null, or a negative value throws.
				if((stage == DiagnosticStage.UI_OPEN && UI_OPEN_METRICS.contains(key)
					|| stage == DiagnosticStage.RECAP_DECODE
						&& Set.of("queue_wait_nanos", "execution_nanos").contains(key))
					&& value != null && value >= 0) longValues.put(key, value);
				else throw new IllegalArgumentException("Invalid UI diagnostic duration");
			});
			// Units are always added; no allowed measurement key is named units, so nothing is
			// overwritten.
			longValues.put("units", units);
			TelemetryNumbers numbers = new TelemetryNumbers(longValues, Map.of());
			// A refused submission is counted as dropped rather than retried.
			if(!TelemetryHub.submit(new TelemetryOperation(work.operationId,
				work.startedUnixMillis, "client.operation", values, numbers,
				work.trace, duration, recorded, List.of())))
				dropped.incrementAndGet();
		}
		catch(RuntimeException | LinkageError ignored)
		{
			dropped.incrementAndGet();
		}
	}
}
