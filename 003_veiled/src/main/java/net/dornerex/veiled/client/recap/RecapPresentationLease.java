/*
 * Tracks one recap presentation through its states and passes display time to the shared
 * RecapVisitGate only while content is ready and visible. Callers mark the player as returned and
 * report content readiness, check shouldOpen, then call opened. They call observe on each sample
 * and try acknowledge once the page unlocks. Both acknowledge and cancel end the lease and release
 * the gate. A terminal transfer failure still lets the presentation open and be acknowledged, with
 * no timed credit.
 */
package net.dornerex.veiled.client.recap;

import java.util.Objects;

/** Client-local ownership for one shared recap onboarding presentation. */
public final class RecapPresentationLease {
	public enum State { WAITING, PRESENTING, SUSPENDED, ACKNOWLEDGED, CANCELLED }

	private final RecapVisitGate gate;
	private State state = State.WAITING;
	private boolean returned;
	private boolean contentReady;
	private boolean terminalFailure;

	public RecapPresentationLease(RecapVisitGate gate) { this.gate = Objects.requireNonNull(gate); }
	public State state() { return this.state; }
	public RecapVisitGate gate() { return this.gate; }
	public boolean pending() { return this.state != State.ACKNOWLEDGED && this.state != State.CANCELLED; }
	public void returned() { this.returned = true; }
	/**
	 * Clearing terminalFailure here means a later successful transfer brings back normal timed
	 * locking.
	 */
	public void contentReady() { this.contentReady = true; this.terminalFailure = false; }
	public void contentPending() { this.contentReady = false; this.terminalFailure = false; }
	public void terminalFailure() { this.terminalFailure = true; }

	/** Content must be ready, or the transfer must have failed permanently, before the presentation opens. */
	public boolean shouldOpen(boolean destinationUsable) {
		// For example, returned with a failed transfer and state SUSPENDED opens; returned with
		// content still pending does not.
		return destinationUsable && this.returned && (this.contentReady || this.terminalFailure)
			&& (this.state == State.WAITING || this.state == State.SUSPENDED);
	}

	public void opened(boolean destinationUsable) {
		if (!this.shouldOpen(destinationUsable)) throw new IllegalStateException("Presentation is not ready");
		this.state = State.PRESENTING;
	}

	public void suspended() {
		if (this.state == State.PRESENTING) this.state = State.SUSPENDED;
	}

	public void observe(long now, RecapVisitGate.Page page, boolean contentVisible) {
		// With no credit, the gate records an invisible sample, which also breaks its chain so the
		// next visible sample starts timing afresh.
		boolean credit = this.state == State.PRESENTING && this.contentReady && !this.terminalFailure && contentVisible;
		this.gate.observe(now, page, credit);
	}

	/**
	 * Terminal failure or a finished lease unlocks; otherwise content that is not ready keeps the
	 * page locked.
	 */
	public boolean locked(RecapVisitGate.Page page) { return this.pending() && !this.terminalFailure && (!this.contentReady || this.gate.locked(page)); }

	public boolean acknowledge(RecapVisitGate.Page page) {
		if (this.state != State.PRESENTING || this.locked(page)) return false;
		this.state = State.ACKNOWLEDGED;
		// Releasing stops the gate's automatic timing, so its locked check is false for every page
		// afterwards.
		gate.releaseForSystemTransition();
		return true;
	}

	public void cancel() {
		// Overwrites any state, including ACKNOWLEDGED, with no check.
		this.state = State.CANCELLED;
		gate.releaseForSystemTransition();
	}
}
