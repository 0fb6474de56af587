package net.dornerex.veiled.client.recap;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Objects;

/** Credits only the active, visibly presented pages and has one release transition. */
public final class RecapVisitGate {
	public enum Page { SUMMARY, HISTORY }
	private final EnumMap<Page, Long> required = new EnumMap<>(Page.class);
	private final EnumMap<Page, Long> elapsed = new EnumMap<>(Page.class);
	private boolean automatic;
	private boolean sampled;
	private long lastSample;
	private Page lastPage;
	private boolean lastVisible;

	public RecapVisitGate(Duration summaryRequirement, Duration historyRequirement, boolean automatic) {
		required.put(Page.SUMMARY, nanos(summaryRequirement));
		required.put(Page.HISTORY, nanos(historyRequirement));
		for (Page page : Page.values()) elapsed.put(page, 0L);
		this.automatic = automatic;
	}

	private static long nanos(Duration duration) {
		Objects.requireNonNull(duration);
		if (duration.isNegative()) throw new IllegalArgumentException("Negative duration");
		return duration.toNanos();
	}

	public void observe(long nowNanos, Page page, boolean visible) {
		Objects.requireNonNull(page);
		// Only an interval between two visible samples of the same page counts; the first sample
		// after a reset or page switch just sets the baseline.
		if (sampled && lastVisible && visible && lastPage == page) {
			long delta = nowNanos - lastSample;
			// Capped at the remaining time, so elapsed never exceeds the requirement; a clock that
			// stands still or runs back adds nothing.
			if (delta > 0) elapsed.put(page, elapsed.get(page) + Math.min(delta, remainingNanos(page)));
		}
		lastSample = nowNanos;
		lastPage = page;
		lastVisible = visible;
		sampled = true;
	}

	public long remainingNanos(Page page) { return automatic ? Math.max(0, required.get(page) - elapsed.get(page)) : 0; }
	public boolean locked(Page page) { return remainingNanos(page) > 0; }
	/** Marks the summary page as fully displayed; the history page still needs observed time. */
	public void creditSummary() {
		elapsed.put(Page.SUMMARY, required.get(Page.SUMMARY));
		sampled = false;
		lastVisible = false;
	}
	/** Reopening from an envelope releases the gate. */
	public void reopenFromEnvelope() { releaseForSystemTransition(); }
	/** Stops automatic timing, which unlocks every page. */
	public void releaseForSystemTransition() {
		// Nothing sets automatic back to true, so release is one-way and every page stays
		// unlocked.
		automatic = false;
		sampled = false;
		lastVisible = false;
	}
}
