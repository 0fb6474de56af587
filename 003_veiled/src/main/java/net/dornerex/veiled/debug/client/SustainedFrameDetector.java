/*
 * Turns frame-window summaries into HEALTHY or DEGRADED states that change only after
 * requiredWindows consecutive windows agree. update marks a window slow when both the share of
 * over-budget frames and the excess-time ratio reach their thresholds. A window below either
 * activity minimum wipes all progress back to UNKNOWN. The counters are mutable fields with no
 * locking.
 */
package net.dornerex.veiled.debug.client;

/** Converts repeated over-budget windows into stable degradation transitions. */
public final class SustainedFrameDetector {
	public enum State {
		UNKNOWN,
		HEALTHY,
		DEGRADED
	}

	public enum Evidence {
		INSUFFICIENT,
		WITHIN_BUDGET,
		OVER_BUDGET
	}

	public record Result(State state, Evidence evidence, boolean enteredDegraded) {
		public boolean canReportDegradation() {
			return state == State.DEGRADED && evidence == Evidence.OVER_BUDGET;
		}
	}

	private final long minimumFrames;
	private final long minimumActiveNanos;
	private final double affectedFraction;
	private final double excessFraction;
	private final int requiredWindows;
	private State state = State.UNKNOWN;
	private int slowWindows;
	private int healthyWindows;

	public SustainedFrameDetector(long minimumFrames, long minimumActiveNanos, double affectedFraction,
	                double excessFraction, int requiredWindows) {
		// affectedFraction is a frame ratio, so it must lie in (0, 1]. excessFraction only has to
		// be positive and finite.
		if (minimumFrames < 1 || minimumActiveNanos < 1 || requiredWindows < 1
		                || !Double.isFinite(affectedFraction) || affectedFraction <= 0 || affectedFraction > 1
		                || !Double.isFinite(excessFraction) || excessFraction <= 0) {
			throw new IllegalArgumentException("Invalid sustained-frame policy");
		}
		this.minimumFrames = minimumFrames;
		this.minimumActiveNanos = minimumActiveNanos;
		this.affectedFraction = affectedFraction;
		this.excessFraction = excessFraction;
		this.requiredWindows = requiredWindows;
	}

	public void reset() {
		state = State.UNKNOWN;
		slowWindows = healthyWindows = 0;
	}

	/**
	 * Windows with too little measured activity reset the detector to UNKNOWN.
	 * A state change requires {@code requiredWindows} consecutive measured windows
	 * that are all slow or all healthy.
	 */
	public Result update(FrameWindowAccumulator.Window window) {
		if (window.budgetedFrames() < minimumFrames || window.budgetedNanos() < minimumActiveNanos) {
			// An insufficient window also drops any partial streak, so the count starts again from
			// zero.
			reset();
			return new Result(state, Evidence.INSUFFICIENT, false);
		}
		var before = state;
		// Both divisors are at least 1 here, because of the check above and the constructor
		// minimums.
		var affected = (double) window.overBudgetFrames() / window.budgetedFrames();
		var excess = (double) window.excessBudgetNanos() / window.budgetedNanos();
		var slow = affected >= affectedFraction && excess >= excessFraction;
		if (slow) {
			healthyWindows = 0;
			// The counters stop at requiredWindows, so each further slow window keeps DEGRADED
			// without growing. With requiredWindows 3, the run slow, slow, healthy, slow counts 1,
			// 2, 0, 1, and the state never changes.
			slowWindows = Math.min(requiredWindows, slowWindows + 1);
			if (slowWindows == requiredWindows) {
				state = State.DEGRADED;
			}
		} else {
			slowWindows = 0;
			healthyWindows = Math.min(requiredWindows, healthyWindows + 1);
			if (healthyWindows == requiredWindows) {
				state = State.HEALTHY;
			}
		}
		// enteredDegraded is true only on the update that moves the state into DEGRADED. After a
		// reset to UNKNOWN, the next entry into DEGRADED reports it again.
		return new Result(state, slow ? Evidence.OVER_BUDGET : Evidence.WITHIN_BUDGET,
		                before != State.DEGRADED && state == State.DEGRADED);
	}
}
