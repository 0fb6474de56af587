/*
 * Detects a render loop that has stopped responding. The render thread calls heartbeat each frame,
 * and a daemon worker samples at the policy's poll interval. While the client is interactive and
 * the heartbeat is older than the policy threshold, the worker submits at most one stall incident
 * per stall, if admission allows it, carrying frames from the render thread. When heartbeats
 * resume, it submits a recovery observation with the stall's duration. The volatile fields cross
 * from the render thread to the worker, and stallStarted and reported are touched only by the
 * single worker thread.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.debug.client.IncidentAdmission;
import net.dornerex.veiled.telemetry.CaptureOrigin;
import net.dornerex.veiled.telemetry.IncidentKind;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryIncident;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;
import net.dornerex.veiled.telemetry.WatchdogPolicy;

final class ClientWatchdog implements AutoCloseable {
	private final ScheduledExecutorService worker;
	private final IncidentAdmission admission;
	private volatile long heartbeat;
	private volatile boolean interactive;
	private volatile Thread renderThread;
	private long stallStarted;
	private boolean reported;

	ClientWatchdog() {
		// A daemon thread does not keep the JVM alive.
		worker = Executors.newSingleThreadScheduledExecutor(task -> {
			final var thread = new Thread(task, "Veiled-Client-Watchdog");
			thread.setDaemon(true);
			return thread;
		});
		admission = new IncidentAdmission();
		final var poll = WatchdogPolicy.DEFAULT.pollInterval().toNanos();
		// The first sample runs one poll interval after construction.
		worker.scheduleAtFixedRate(this::sample, poll, poll, TimeUnit.NANOSECONDS);
	}

	void heartbeat(final long now, final boolean active) {
		// Records which thread beats, so stall frames are taken from that thread.
		renderThread = Thread.currentThread();
		heartbeat = now;
		interactive = active;
	}

	private void sample() {
		try {
			final var now = System.nanoTime();
			final var last = heartbeat;
			final var thread = renderThread;
			final var age = now - last;
			// No stall is counted while the client is not interactive, before the first heartbeat,
			// or while the heartbeat is younger than the threshold.
			if (!interactive || thread == null || age < WatchdogPolicy.DEFAULT.clientUnresponsiveAfter().toNanos()) {
				// Recovery is reported once per stall, and clearing reported allows a new stall to
				// be reported later.
				if (stallStarted != 0L) {
					TelemetryHub.submit(TelemetryObservation.info("client.watchdog.recovered", Map.of(),
							new TelemetryNumbers(Map.of("duration_nanos", now - stallStarted), Map.of())));
					stallStarted = 0L;
					reported = false;
				}
				return;
			}
			
			if (stallStarted == 0L)
				stallStarted = last;
			// When admission refuses, reported stays false, so the next sample tries again.
			if (reported || !admission.acquire(0, now))
				return;
			
			final var frames = TelemetryHub.watchdogFrames(thread);
			// A submit that returns false leaves reported false, so the incident is retried on a
			// later sample.
			reported = TelemetryHub.submit(new TelemetryIncident(
					UUID.randomUUID(), System.currentTimeMillis(), "client.watchdog.stalled",
					TelemetryIncident.Level.WARNING, IncidentKind.WATCHDOG, CaptureOrigin.WATCHDOG_SAMPLE, Map.of(),
					new TelemetryNumbers(Map.of("heartbeat_age_nanos", age), Map.of()),
					List.of(),
					List.of(new TelemetryIncident.Failure("MainLoopUnresponsive", frames)),
					null,
					null));
		}
		catch (final RuntimeException | LinkageError ignored) {
		}
	}

	@Override
	public void close() {
		// Stops future samples and interrupts one that is running.
		worker.shutdownNow();
	}
}
