/*
 * Drives the write that promotes a healthy lobby installation to the stable release, on the server
 * thread. accept turns a health checkpoint into a write intent while status is PENDING;
 * dispatchDue submits it to the world I/O worker and marks RUNNING; settleReturnedWrite, once both
 * result and worker have finished, records COMPLETE or a failure. Failures back off into
 * RETRY_WAIT with growing delay, except installation mismatches, which stop at ATTENTION_REQUIRED.
 * sceneRetired drops an intent the worker never admitted, and requestReconciliation pulls a
 * waiting retry forward.
 */
package net.dornerex.veiled.server.lobby;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.LongSupplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyInstaller;
import net.dornerex.veiled.server.lobby.bootstrap.StableLobbyWriteIntent;

final class LobbyFinalizationController {
	private final StableInstallationPort port;
	private final LongSupplier clock;
	private final Runnable requireServerThread;
	private PendingWrite pending;
	private StableLobbyWriteIntent intent;
	/**
	 * Becomes true once any submission of the current intent was admitted; from then sceneRetired
	 * keeps the intent.
	 */
	private boolean admittedForIntent;
	private boolean stopping;
	private String stableRelease;
	private boolean cleanupPending;
	private PublicLobbyCoordinator.FinalizationStatus status;
	/**
	 * Clock time from which a RETRY_WAIT intent may be dispatched again.
	 */
	private long retryAt;
	/**
	 * Failure count feeding the backoff, capped at 7.
	 */
	private int failures;
	private String failure;
	private PublicLobbyCoordinator.Diagnostic diagnostic;

	/**
	 * Both futures must be done, so settlement never runs while the worker is still busy.
	 */
	private record PendingWrite(StableLobbyWriteIntent intent, WorldIoExecutor.Submission<PrimaryLobbyInstaller.StablePromotion> work) { boolean returned() { return work.completion().isDone() && work.workerFinished().isDone(); } }

	LobbyFinalizationController(StableInstallationPort port, LongSupplier clock, Runnable requireServerThread, String stableRelease) {
		this.port=port; this.clock=clock; this.requireServerThread=requireServerThread; this.stableRelease=stableRelease;
		// Without a port there is nothing to finalize.
		status=port==null?PublicLobbyCoordinator.FinalizationStatus.NOT_REQUIRED:PublicLobbyCoordinator.FinalizationStatus.PENDING;
	}

	PublicLobbyCoordinator.FinalizationStatus status() { return status; }
	String stableRelease() { return stableRelease; }
	boolean cleanupPending() { return cleanupPending; }
	String failure() { return failure; }
	PublicLobbyCoordinator.Diagnostic diagnostic() { return diagnostic; }

	void accept(LobbyHealthCheckpoint checkpoint,long generation) {
		requireServerThread.run();
		// Only the first checkpoint while PENDING creates an intent.
		if (stopping || intent!=null || status!=PublicLobbyCoordinator.FinalizationStatus.PENDING) return;
		intent=port.accept(checkpoint,generation);
		admittedForIntent=false;
	}

	void sceneRetired() {
		requireServerThread.run();
		// An admitted intent, or one needing attention, is kept; otherwise everything resets to
		// PENDING for the next checkpoint.
		if (intent==null || admittedForIntent || status==PublicLobbyCoordinator.FinalizationStatus.ATTENTION_REQUIRED) return;
		intent=null; pending=null; status=PublicLobbyCoordinator.FinalizationStatus.PENDING; failure=null; diagnostic=null;
	}

	void beginShutdown() { requireServerThread.run(); stopping=true; }
	boolean canReconcile() { return !stopping && intent!=null && pending==null && status==PublicLobbyCoordinator.FinalizationStatus.RETRY_WAIT; }

	boolean requestReconciliation(UUID expectedInstallationId) {
		requireServerThread.run();
		if (!canReconcile() || !intent.installationId().equals(expectedInstallationId)) return false;
		// Setting retryAt to now lets the RETRY_WAIT check pass in the same call.
		long now=clock.getAsLong(); retryAt=now; dispatchDue(now); return true;
	}

	void dispatchDue(long now) {
		requireServerThread.run();
		if (stopping || intent==null || pending!=null) return;
		// Compared by difference, which stays correct even if clock values overflow a long.
		if (status!=PublicLobbyCoordinator.FinalizationStatus.PENDING && (status!=PublicLobbyCoordinator.FinalizationStatus.RETRY_WAIT || now-retryAt<0)) return;
		// The installation changed since accept, so nothing is submitted and status moves to
		// ATTENTION_REQUIRED.
		if (!intent.installationId().equals(port.installationId())) { recordFailure(false,new IllegalStateException("Stable write belongs to another installation"),true); return; }
		var work=port.submit(intent);
		// The or-assignment keeps a true from an earlier attempt of the same intent.
		admittedForIntent|=work.admitted();
		pending=new PendingWrite(intent,work);
		status=PublicLobbyCoordinator.FinalizationStatus.RUNNING;
	}

	boolean writerReturned() { return pending==null || pending.returned(); }
	CompletableFuture<Void> pendingInstallationWrite() { PendingWrite current=pending; return current==null?CompletableFuture.completedFuture(null):current.work().workerFinished(); }

	void settleReturnedWrite() {
		requireServerThread.run();
		PendingWrite current=pending;
		if (current==null || !current.returned()) return;
		try {
			// join rethrows a worker failure as CompletionException, handled below.
			current.work().workerFinished().join();
			// The installation may have changed while the write ran.
			if (!current.intent().installationId().equals(port.installationId())) { recordFailure(current.work().admitted(),new IllegalStateException("Stable write belongs to another installation"),true); return; }
			PrimaryLobbyInstaller.StablePromotion promotion=current.work().completion().join();
			if (!current.intent().installationId().equals(promotion.receipt().installationId())) { recordFailure(current.work().admitted(),new IllegalStateException("Stable receipt belongs to another installation"),true); return; }
			stableRelease=promotion.receipt().identity().releaseId();
			// The new release is adopted even when cleanup failed; that failure then goes to a
			// normal retry.
			cleanupPending=promotion.cleanupFailure()!=null;
			if (cleanupPending) { recordFailure(current.work().admitted(),promotion.cleanupFailure(),false); return; }
			status=PublicLobbyCoordinator.FinalizationStatus.COMPLETE; intent=null; admittedForIntent=false; failure=null; diagnostic=null;
		} catch (RuntimeException error) {
			// Unwraps CompletionException so the real cause is recorded; an IdentityException
			// leads to ATTENTION_REQUIRED.
			Throwable cause=error instanceof CompletionException && error.getCause()!=null?error.getCause():error;
			recordFailure(current.work().admitted(),cause,cause instanceof PrimaryLobbyInstaller.IdentityException);
		} finally { pending=null; }
	}

	private void recordFailure(boolean admitted,Throwable cause,boolean identityMismatch) {
		String message=(admitted?"Finalization incomplete: ":"Finalization not admitted: ")+cause;
		// A new incident id and log line appear only when the message text changes, so repeated
		// identical failures keep one incident.
		if (!message.equals(failure)) { diagnostic=new PublicLobbyCoordinator.Diagnostic(PublicLobbyCoordinator.FailureReason.FINALIZATION,UUID.randomUUID()); Veiled.LOGGER.warn("Primary lobby stability finalization failed, incident {}",diagnostic.incidentId(),cause); }
		failure=message;
		// Otherwise backoff: on a third failure, failures becomes 3 and retryAt is now plus
		// LobbyRuntimeRetry.delay(3).
		if (identityMismatch) status=PublicLobbyCoordinator.FinalizationStatus.ATTENTION_REQUIRED;
		else { failures=Math.min(7,failures+1); retryAt=clock.getAsLong()+LobbyRuntimeRetry.delay(failures); status=PublicLobbyCoordinator.FinalizationStatus.RETRY_WAIT; }
	}
}
