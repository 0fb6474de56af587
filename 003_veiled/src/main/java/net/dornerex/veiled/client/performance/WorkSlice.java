package net.dornerex.veiled.client.performance;

import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * A budget of work units and elapsed time, measured from construction.
 * The first unit is always granted, so even a tiny budget admits some work.
 */
public final class WorkSlice {
	private final int maximumUnits;
	private final long maximumNanos;
	private final LongSupplier clock;
	private final long started;
	private int used;

	public WorkSlice(int maximumUnits, long maximumNanos, LongSupplier clock) {
		if (maximumUnits <= 0 || maximumNanos <= 0L) {
			throw new IllegalArgumentException("Work budgets must be positive");
		}
		this.maximumUnits = maximumUnits;
		this.maximumNanos = maximumNanos;
		this.clock = Objects.requireNonNull(clock);
		// Time runs from construction, not from the first tryAcquire, so any delay before the
		// first call counts against the budget.
		this.started = clock.getAsLong();
	}

	/**
	 * Admits one work item when it is the first admission or both budgets have remaining capacity.
	 */
	public boolean tryAcquire() {
		if (used >= maximumUnits) {
			return false;
		}
		// The clock is not read for the first unit, so one item is admitted even when maximumNanos
		// has already passed.
		if (used != 0 && clock.getAsLong() - started >= maximumNanos) {
			return false;
		}
		used++;
		return true;
	}
}
