/*
 * Runs the client's share of telemetry shutdown. stop asks the hub to close, and only the caller
 * that wins owner quiescence runs the four work phases in order. Their combined result is reported
 * as COMPLETED or INCOMPLETE, and finishClose runs whatever happens. Phase failures, plus any
 * failure of the coordination itself, are ORed into a shared bit set. quiesce starts the three
 * owners' cleanups once and stores the combined future, and stop calls it again at the end so
 * cleanup begins even when close was refused or failed.
 */
package net.dornerex.veiled.client.diagnostics;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.telemetry.CloseAttempt;
import net.dornerex.veiled.telemetry.OwnerQuiescenceOutcome;
import net.dornerex.veiled.telemetry.TelemetryHub;

public final class ClientTelemetryShutdown {
	private enum Phase {
		ADMISSION, PRODUCERS, WINDOWS, EVIDENCE, COORDINATION
	}
	// One bit per phase that did not complete.
	private static final AtomicInteger failed = new AtomicInteger();
	/**
	 * Set on the first quiesce call and returned by every later call.
	 */
	private static CompletableFuture<Void> producers;

	private ClientTelemetryShutdown() {}

	public static void stop() {
		try {
			final var attempt = TelemetryHub.requestClose();
			// Another caller already owns quiescence. The outer finally still starts owner
			// cleanup.
			if (!attempt.tryBeginOwnerQuiescence()) return;
			try {
				var complete = phase(Phase.ADMISSION, () -> {
					ClientDiagnostics.beginProducerShutdown();
					return true;
				});
				// The compound assignment always evaluates its right side, so every phase runs
				// even after an earlier one failed.
				complete &= phase(Phase.PRODUCERS, () -> attempt.await(quiesce()));
				complete &= phase(Phase.WINDOWS, ClientDiagnostics::flushFinalWindows);
				complete &= phase(Phase.EVIDENCE, () -> ClientDiagnostics.closeEvidenceQueue(attempt));
				
				attempt.completeOwnerQuiescence(complete
						? OwnerQuiescenceOutcome.COMPLETED
						: OwnerQuiescenceOutcome.INCOMPLETE);
			}
			finally {
				// Runs even if a phase or completeOwnerQuiescence throws, so the close attempt is
				// always finished once it has begun.
				TelemetryHub.finishClose(attempt);
			}
		}
		catch (final RuntimeException | LinkageError failure) {
			// COORDINATION has ordinal 4, so this sets bit 16.
			failed.getAndUpdate(value -> value | 1 << Phase.COORDINATION.ordinal());
		}
		finally {
			// Returns the stored future when cleanup has already started, and otherwise starts it
			// now.
			quiesce();
		}
	}

	private static boolean phase(final Phase phase, final Supplier<Boolean> work) {
		try {
			// A false result and a thrown exception both count as failure. A failed WINDOWS phase
			// (ordinal 2) sets bit 4.
			if (work.get()) return true;
		}
		catch (final RuntimeException | LinkageError failure) {
		}
		
		failed.getAndUpdate(value -> value | 1 << phase.ordinal());
		return false;
	}

	private static CompletableFuture<Void> quiesce() {
		// Later calls reuse the first future and do not start the owners' cleanup again.
		if (producers != null) return producers;
		
		final var result = new CompletableFuture<Void>();
		producers = result;
		final var cleanup = List.<Supplier<CompletableFuture<Void>>>of(
						PrivateHosting::quiesce,
						ClientMatchRecapStore::quiesce,
						ClientOnboarding::quiesce)
				.stream()
				.map(ClientTelemetryShutdown::startCleanup)
				.toArray(CompletableFuture[]::new);
		// The result completes normally only when all three cleanups succeed. Otherwise it carries
		// the failure that allOf reports.
		CompletableFuture.allOf(cleanup).whenComplete((ignored, failure) -> {
			if (failure == null) result.complete(null);
			else result.completeExceptionally(failure);
		});
		return result;
	}

	private static CompletableFuture<Void> startCleanup(final Supplier<CompletableFuture<Void>> owner) {
		try {
			// An owner that throws, or returns null (requireNonNull then throws), becomes a failed
			// future, so allOf still sees one entry per owner.
			return Objects.requireNonNull(owner.get());
		}
		catch (final RuntimeException | LinkageError failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}
}
