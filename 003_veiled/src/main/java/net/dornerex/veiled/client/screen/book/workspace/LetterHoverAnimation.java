/*
 * Eases a float between 0 and 1 toward the current hover state over 140 ms with a smoothstep
 * curve. The update method is called once per frame with a nanosecond timestamp; value returns the
 * result of the last update.
 */
package net.dornerex.veiled.client.screen.book.workspace;

/** Smoothly eases toward the current hover state. */
final class LetterHoverAnimation {
	static final long DURATION_NANOS = 140_000_000L;
	private boolean initialized;
	private float from;
	private float target;
	private float value;
	private long startedNanos;

	/**
	 * The first call only records the start time. When the hover state flips, the ease restarts
	 * from the current value, so reversing midway does not jump.
	 */
	float update(long nowNanos, boolean hovered) {
		if (!initialized) {
			initialized = true;
			startedNanos = nowNanos;
		}
		value = valueAt(nowNanos);
		float desired = hovered ? 1.0f : 0.0f;
		if (Float.compare(desired, target) != 0) {
			from = value;
			target = desired;
			startedNanos = nowNanos;
		}
		value = valueAt(nowNanos);
		return value;
	}

	float value() {
		return value;
	}

	private float valueAt(long nowNanos) {
		// Once from and target match, the value has settled. Both start at 0, so a letter that is
		// never hovered stays at 0.
		if (Float.compare(from, target) == 0) {
			return target;
		}
		double elapsed = nowNanos - startedNanos;
		// Smoothstep on the clamped progress: at 70 ms t is 0.5 and the result is 0.5; at 35 ms t
		// is 0.25 and the eased value is 0.15625.
		float t = (float) Math.clamp(elapsed / DURATION_NANOS, 0.0, 1.0);
		float eased = t * t * (3.0f - 2.0f * t);
		return from + (target - from) * eased;
	}
}
