/*
 * Process-wide entry point for client diagnostics: initialize creates one instance and registers
 * telemetry hooks, commands and Fabric tick, lifecycle and disconnect listeners. The static
 * methods read that instance into a local and do nothing, or return a fixed message, when it is
 * absent. Public work tokens wrap ClientDiagnosticObservation tokens; beginOperation and beginWork
 * open them while collecting and accepting operations, and completeWork, error and signal turn
 * them into spans, incident reports and anomaly reports for the delivery queue. Most paths catch
 * RuntimeException and LinkageError and add to the shared dropped counter instead of throwing.
 * beginProducerShutdown, flushFinalWindows and closeEvidenceQueue stop new operations, flush frame
 * windows and drain delivery.
 */
package net.dornerex.veiled.client.diagnostics;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.debug.client.ClientFlightRecorder;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticReport;
import net.dornerex.veiled.debug.client.DiagnosticSignal;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.debug.client.SanitizedFailure;
import net.dornerex.veiled.debug.client.UiMark;
import net.dornerex.veiled.telemetry.CloseAttempt;
import net.dornerex.veiled.telemetry.ShutdownDeadline;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;
import net.dornerex.veiled.telemetry.TelemetryPolicy;
import net.dornerex.veiled.telemetry.TelemetryRuntime;
import net.minecraft.client.Minecraft;

public final class ClientDiagnostics
{
	/**
	 * Each method copies this into a local so one call works against a single instance.
	 */
	private static volatile ClientDiagnostics instance;

	private final UUID session = UUID.randomUUID();
	/**
	 * One counter shared with delivery, incidents and frames; it feeds the health gauge and status
	 * text.
	 */
	private final AtomicLong dropped = new AtomicLong();
	private final ClientDiagnosticDelivery delivery;
	/**
	 * Cleared by beginProducerShutdown; afterwards no new tokens are issued, while existing tokens
	 * can still complete.
	 */
	private volatile boolean acceptingOperations = true;
	private final ClientDiagnosticIncidentCapture incidents =
		new ClientDiagnosticIncidentCapture(this.session, this.dropped);
	private final ClientDiagnosticEnvironment environment = new ClientDiagnosticEnvironment();
	private final ClientFrameDiagnostics frames;
	private final ClientDiagnosticObservation observation = new ClientDiagnosticObservation();
	/**
	 * Written at tick start and read at tick end to time CLIENT_TICK.
	 */
	private long tickStarted;

	public static void initialize()
	{
		// A second call returns here, so the listeners and hooks below are registered once.
		if(instance != null) return;
		instance = new ClientDiagnostics();
		TelemetryHub.evidenceDrain(ClientDiagnostics::stopEvidenceQueue);
		// The gauge reads the instance each time it is polled, so values are current at poll time.
		TelemetryHub.clientHealth(() -> {
			ClientDiagnostics current = instance;
			return TelemetryObservation.info("client.collection.health", Map.of(),
				new TelemetryNumbers(Map.of(
					"frames_observed", current.frames.framesObserved(),
					"eligible_frames_observed", current.frames.eligibleFramesObserved(),
					"failed_or_dropped_work", current.dropped.get(),
					"incident_occurrences", current.incidents.admission.occurrences(),
					"suppressed_captures", current.incidents.admission
						.suppressed()), Map.of()));
		});
		ClientDiagnosticsCommands.register();
		ClientTickEvents.START_CLIENT_TICK.register(client -> {
			ClientDiagnostics current = instance;
			if(current != null) current.tickStarted = System.nanoTime();
		});
		ClientLifecycleEvents.CLIENT_STARTED.register(instance::refreshEnvironment);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Disconnects of any connection other than the session's current one are ignored.
			if(!ClientRoomSession.currentConnection(handler.getConnection())) return;
			ClientDiagnostics current = instance;
			if(current == null) return;
			// Suspends recording and puts the environment fields back to their out-of-match menu
			// state.
			current.observation.current().recorder().suspend();
			current.frames.disconnect();
			current.environment.phase = "NO_MATCH";
			current.environment.screen = "menu";
			current.environment.moving = current.environment.sprinting = false;
		});
	}

	public static void registerTickEnd()
	{
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			ClientDiagnostics current = instance;
			if(current == null || !current.collecting()) return;
			// Spans from the tick-start timestamp to now with one work unit.
			finish(DiagnosticStage.CLIENT_TICK, current.tickStarted, 1);
			long now = System.nanoTime();
			// 1,000,000,000 ns is one second: the environment refreshes at most once a second, or
			// every tick while its snapshot is still empty.
			if(now - current.environment.lastEnvironmentRefresh >= 1_000_000_000L
				|| current.environment.snapshot().isEmpty())
				current.refreshEnvironment(client);
		});
	}

	private ClientDiagnostics()
	{
		FabricLoader loader = FabricLoader.getInstance();
		// Local diagnostics are kept under debug/veiled/client-diagnostics inside the game
		// directory.
		this.delivery = new ClientDiagnosticDelivery(loader.getGameDir()
			.resolve("debug/veiled/client-diagnostics"), this.dropped);
		this.frames = new ClientFrameDiagnostics(this.environment, this.delivery,
			this.incidents.admission, this.session, this.dropped);
	}

	/**
	 * Returns a monotonic timestamp for a later finish call; it is not wall-clock time.
	 */
	public static long start()
	{
		return System.nanoTime();
	}

	/**
	 * Opaque wrapper so code outside this package can pass tokens around but not read or alter the
	 * internal token.
	 */
	public static final class WorkToken
	{
		private final ClientDiagnosticObservation.WorkToken delegate;

		private WorkToken(ClientDiagnosticObservation.WorkToken delegate)
		{
			this.delegate = delegate;
		}
	}

	public static WorkToken beginWork()
	{
		return beginOperation(UUID.randomUUID());
	}

	public static WorkToken beginOperation(UUID operationId)
	{
		return beginOperation(operationId, UiOpenTimings.captureStart());
	}

	public static WorkToken beginOperation(UUID operationId, UiOpenTimings.Start start)
	{
		ClientDiagnostics current = instance;
		// A null token means no diagnostics; every method taking a token ignores null, so callers
		// need no checks.
		if(current == null) return null;
		ClientDiagnosticObservation.Observation observation =
			current.observation.current();
		try
		{
			// The token is bound to the Observation read above, even if reset swaps it before
			// completion.
			return !current.acceptingOperations || !current.collecting() ? null
				: new WorkToken(current.observation.begin(observation, operationId,
					start, current.currentContext()));
		}
		catch(RuntimeException | LinkageError ignored)
		{
			current.dropped.incrementAndGet();
			return null;
		}
	}

	public static WorkToken beginWork(WorkToken permission)
	{
		ClientDiagnostics current = instance;
		// Child work requires a permission token, so no child is created without a live root.
		return current == null || permission == null || !current.acceptingOperations
			|| !current.collecting() ? null
			: new WorkToken(current.observation.begin(permission.delegate));
	}

	public static long queueWaitNanos(WorkToken work, long startedNanos)
	{
		// Example: token started at 1,000 ns and worker started at 1,500 ns gives 500; a worker
		// timestamp earlier than the token gives 0.
		return work == null ? 0 : Math.max(0, startedNanos - work.delegate.startedNanos);
	}

	public static void completeWork(
		DiagnosticStage stage,
		WorkToken work,
		long units,
		WorkOutcome outcome,
		DiagnosticFailurePoint point,
		Throwable failure
	)
	{
		completeWork(stage, work, units, outcome, point, failure, Map.of(), Map.of());
	}

	public static void completeWork(
		DiagnosticStage stage,
		WorkToken work,
		long units,
		WorkOutcome outcome,
		DiagnosticFailurePoint point,
		Throwable failure,
		Map<String, String> attributes,
		Map<String, Long> measurements
	)
	{
		ClientDiagnostics current = instance;
		// Frames are passed only when the token's observation is still the current one, so tokens
		// from before clearLocal do not feed the new frame data; the error callback reports
		// against this same token.
		ClientDiagnosticObservation.completeWork(stage,
			current == null || work == null ? null : work.delegate, units, outcome,
			point, failure, attributes, measurements,
			current != null && work != null
				&& work.delegate.observation == current.observation.current()
				? current.frames : null,
			current == null ? null : current.dropped,
			() -> error(point, WorkOutcome.unwrap(failure), work));
	}

	public static void navigation(UiMark mark)
	{
		ClientDiagnostics current = instance;
		if(current == null) return;
		ClientDiagnosticObservation.Observation observation =
			current.observation.current();
		// UI marks go into the current history only while collecting.
		if(current.collecting()) observation.history().add(mark);
	}

	public static void signal(DiagnosticSignal signal)
	{
		// Without a token a fresh root is opened, which is null when diagnostics are off or
		// stopping.
		signal(signal, beginWork());
	}

	public static void signal(DiagnosticSignal signal, WorkToken work)
	{
		ClientDiagnostics current = instance;
		if(current == null || work == null || signal == null || !current.collecting())
			return;
		long now = System.nanoTime();
		try
		{
			// Each signal ordinal gives a distinct admission key; when acquire refuses, the signal
			// is dropped without counting it.
			if(!current.incidents.admission.acquire(4_294_967_296L + signal.ordinal(), now))
				return;
			DiagnosticReport report = new DiagnosticReport(UUID.randomUUID(),
				current.session, System.currentTimeMillis(), now,
				DiagnosticReport.Kind.ANOMALY, null, null, 0, 0, work.delegate.context(),
				work.delegate.observation.recorder().snapshot(), signal,
				work.delegate.observation.history().snapshot());
			// The report carries the token's context, recorder and history snapshots and is
			// enqueued with the token's trace.
			current.delivery.enqueue(report, true, work.delegate.trace);
		}
		catch(RuntimeException | LinkageError ignored)
		{
			current.dropped.incrementAndGet();
		}
	}

	public static void finish(DiagnosticStage stage, long startedNanos, long actualWorkUnits)
	{
		ClientDiagnostics current = instance;
		if(current == null) return;
		ClientDiagnosticObservation.Observation observation =
			current.observation.current();
		// The observation is read before the collecting check, so the span lands in the
		// observation current at entry.
		if(!current.collecting()) return;
		try
		{
			long duration = System.nanoTime() - startedNanos;
			observation.recorder().span(stage, startedNanos, duration, actualWorkUnits);
			current.frames.recordStage(stage, duration, actualWorkUnits);
		}
		catch(RuntimeException | LinkageError ignored)
		{
			current.dropped.incrementAndGet();
		}
	}

	public static void frameBoundary(Minecraft client)
	{
		ClientDiagnostics current = instance;
		if(current == null || !current.collecting()) return;
		current.frames.frameBoundary(client, current.observation.current());
	}

	public static void error(DiagnosticFailurePoint point, Throwable failure)
	{
		// Crash failures take the terminal path; others are reported against a fresh root token.
		if(point == DiagnosticFailurePoint.CLIENT_CRASH) crash(failure);
		else error(point, failure, beginWork());
	}

	public static void error(
		DiagnosticFailurePoint point,
		Throwable failure,
		WorkToken operation
	)
	{
		ClientDiagnostics current = instance;
		// VirtualMachineError and ThreadDeath are never reported.
		if(current == null || point == null || failure == null || operation == null
			|| failure instanceof VirtualMachineError || failure instanceof ThreadDeath)
			return;
		ClientDiagnosticObservation.Observation observation = operation.delegate.observation;
		if(!current.collecting()) return;
		try
		{
			// Expected failures are skipped, and recordError limits each token to one incident
			// report.
			if(SanitizedFailure.expected(failure) || !operation.delegate.recordError()) return;
			long now = System.nanoTime();
			DiagnosticReport report = current.incidents.capture(point, failure, now,
				operation.delegate::context, observation);
			// A null capture means the incident was not admitted, so nothing is enqueued.
			if(report == null) return;
			current.delivery.enqueue(report, true, operation.delegate.trace);
		}
		catch(RuntimeException | LinkageError ignored)
		{
			current.dropped.incrementAndGet();
		}
	}

	public static void crash(Throwable failure)
	{
		ClientDiagnostics current = instance;
		if(current == null || failure == null || failure instanceof VirtualMachineError
			|| failure instanceof ThreadDeath) return;
		// Wait no longer than whichever deadline ends first.
		ShutdownDeadline crashDeadline = ShutdownDeadline.afterMillis(1_000L, System::nanoTime);
		// Null when no close is in progress, leaving the one-second crash deadline.
		ShutdownDeadline closeDeadline = TelemetryHub.activeCloseDeadline();
		// Example: 1,000 ms left on the crash deadline and 300 ms on the close deadline selects
		// the close deadline.
		ShutdownDeadline deadline = closeDeadline != null
			&& closeDeadline.remainingNanos() < crashDeadline.remainingNanos()
			? closeDeadline : crashDeadline;
		try
		{
			DiagnosticReport report = current.incidents.terminal(failure,
				System.nanoTime(), current.environment.snapshot());
			if(report == null) return;
			try
			{
				TelemetryRuntime.Submission submission = TelemetryHub.submitPersisted(
					ClientIncidentProjector.terminal(report));
				long remaining = deadline.remainingNanos();
				// Waits for persistence only while time remains; timeouts and execution failures
				// are ignored below.
				if(remaining > 0) submission.persisted().get(remaining, TimeUnit.NANOSECONDS);
			}
			catch(InterruptedException interrupted)
			{
				// Restores the interrupt flag that get cleared.
				Thread.currentThread().interrupt();
			}
			catch(ExecutionException | TimeoutException ignored)
			{
			}
			finally
			{
				// Runs in finally, so the terminal report is kept locally whether or not
				// persistence finished.
				current.delivery.retainTerminalLocally(report);
			}
		}
		catch(RuntimeException | LinkageError ignored)
		{
			current.dropped.incrementAndGet();
		}
	}

	public static CompletableFuture<String> exportLocal()
	{
		ClientDiagnostics current = instance;
		if(current == null) return CompletableFuture.completedFuture(
			"Diagnostics are unavailable.");
		ClientDiagnosticObservation.Observation observation =
			current.observation.current();
		if(!current.collecting()) return CompletableFuture.completedFuture(
			"Diagnostics are stopping.");
		// Manual export uses the current context and observation snapshots with no signal.
		DiagnosticReport report = new DiagnosticReport(UUID.randomUUID(), current.session,
			System.currentTimeMillis(), System.nanoTime(), DiagnosticReport.Kind.MANUAL,
			null, null, 0, 0, current.currentContext(),
			observation.recorder().snapshot(),
			null, observation.history().snapshot());
		return current.delivery.enqueue(report);
	}

	public static CompletableFuture<String> testUpload()
	{
		ClientDiagnostics current = instance;
		if(current == null) return CompletableFuture.completedFuture(
			"Diagnostics are unavailable.");
		// An empty DSN means there is no remote destination to test.
		if(!current.collecting() || TelemetryHub.policy().dsn().isEmpty())
			return CompletableFuture.completedFuture(
				"This build has no telemetry destination.");
		// A test upload carries only the environment snapshot and an empty recorder snapshot, with
		// no UI history.
		DiagnosticReport report = new DiagnosticReport(UUID.randomUUID(), current.session,
			System.currentTimeMillis(), System.nanoTime(), DiagnosticReport.Kind.TEST_UPLOAD,
			null, null, 0, 0, current.environment.snapshot(),
			new ClientFlightRecorder.Snapshot(List.of(), List.of()));
		return current.delivery.enqueue(report);
	}

	public static CompletableFuture<String> reportIssue()
	{
		ClientDiagnostics current = instance;
		if(current == null || !current.collecting()) return CompletableFuture.completedFuture(
			"Diagnostics are unavailable.");
		ClientDiagnosticObservation.Observation observation =
			current.observation.current();
		DiagnosticReport report = new DiagnosticReport(UUID.randomUUID(), current.session,
			System.currentTimeMillis(), System.nanoTime(), DiagnosticReport.Kind.MANUAL,
			null, null, 0, 0, current.currentContext(),
			observation.recorder().snapshot(), null, observation.history().snapshot());
		// Unlike exportLocal, this is enqueued with the true flag and no trace.
		return current.delivery.enqueue(report, true, null);
	}

	public static String status()
	{
		ClientDiagnostics current = instance;
		if(current == null) return "Diagnostics are unavailable.";
		TelemetryPolicy policy = TelemetryHub.policy();
		// Only the host part of the DSN is shown.
		String destination = policy.dsn().isEmpty() ? "not configured"
			: URI.create(policy.dsn()).getHost();
		return "Diagnostics: "
			+ (policy.privatePlaytest() ? "private-playtest, always enabled" : "development")
			+ "; remote destination: " + destination
			+ "; failed/dropped operations and suppressed errors: " + current.dropped.get()
			+ "; incident occurrences: " + current.incidents.admission.occurrences()
			+ "; suppressed captures: " + current.incidents.admission.suppressed()
			+ "; delivery: " + TelemetryHub.status()
			+ ". Local exports never upload. Technical reports exclude game content and raw logs.";
	}

	public static CompletableFuture<String> clearLocal()
	{
		ClientDiagnostics current = instance;
		if(current == null) return CompletableFuture.completedFuture(
			"Diagnostics are unavailable.");
		// The reset callback is handed to delivery, which decides when to run it.
		return current.delivery.clearLocal(() -> {
			current.observation.reset();
			current.frames.reset();
		});
	}

	public static CompletableFuture<String> profile(boolean start)
	{
		ClientDiagnostics current = instance;
		if(current == null) return CompletableFuture.completedFuture(
			"Diagnostics are unavailable.");
		return current.delivery.profile(start);
	}

	private boolean collecting()
	{
		// Whether collection is active is owned by delivery, so every gate in this class follows
		// its state.
		return this.delivery.collecting();
	}

	private Map<String, String> currentContext()
	{
		return this.environment.currentContext(this.frames.workload(),
			this.observation.current().history(), this.dropped.get(),
			this.frames.framesObserved(), this.frames.eligibleFramesObserved());
	}

	private void refreshEnvironment(Minecraft client)
	{
		if(!this.collecting()) return;
		this.environment.refresh(client,
			() -> this.frames.configurationChanging(System.nanoTime()), this.dropped);
	}

	static void beginProducerShutdown()
	{
		ClientDiagnostics current = instance;
		if(current == null) return;
		// New operations are refused before frame collection is closed.
		current.acceptingOperations = false;
		current.frames.close();
	}

	static boolean flushFinalWindows()
	{
		ClientDiagnostics current = instance;
		// With no instance there is nothing to flush, so this reports success.
		return current == null || current.frames.flushFrameWindows(System.nanoTime());
	}

	static boolean closeEvidenceQueue(CloseAttempt attempt)
	{
		CompletableFuture<String> drain = stopEvidenceQueue();
		// Succeeds only if the wait completes and the drain result is exactly the stopped message.
		return attempt.await(drain) && "Diagnostics stopped.".equals(drain.getNow(""));
	}

	private static CompletableFuture<String> stopEvidenceQueue()
	{
		ClientDiagnostics current = instance;
		// Delivery shutdown gets frame closing as its callback; the same method is registered as
		// the evidence drain in initialize.
		return current == null ? CompletableFuture.completedFuture("Diagnostics unavailable.")
			: current.delivery.shutdown(current.frames::close);
	}
}
